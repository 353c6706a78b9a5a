/*
 * Archive kinds the extractor can unpack, each with its own reader.
 */
package dev.synevan

enum class ArchiveFormat { TAR_XZ, ZIP }
