/*
 * Pairs a build resource plan with an optional SQLite JDBC library directory.
 */
package dev.synevan

import java.io.File

data class BuildRepairState(
    val resourcePlan: BuildResourcePlan,
    val sqliteJdbcLibDir: File?,
)
