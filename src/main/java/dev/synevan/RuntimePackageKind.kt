/*
 * Lists the package kinds; the index parser matches uppercased kind text against these names.
 */
package dev.synevan

enum class RuntimePackageKind { JDK, SDK_BASE, PLATFORM, BUILD_TOOLS, CMAKE, NDK }
