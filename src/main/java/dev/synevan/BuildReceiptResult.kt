/*
 * Lists the outcomes a build receipt can record, from success to several failures.
 */
package dev.synevan

enum class BuildReceiptResult {
    PASS,
    NEEDS_SELECTION,
    NEEDS_SECRET,
    UNSUPPORTED_TOOLCHAIN,
    BROKEN_UPSTREAM,
    GIT_METADATA_INVALID,
    TIMEOUT,
    RESOURCE_LIMIT,
    CANCELLED,
    ENGINE_BUG,
}
