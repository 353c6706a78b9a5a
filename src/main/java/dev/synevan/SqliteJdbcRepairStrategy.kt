/*
 * For SQLITE_NATIVE_MISMATCH failures only, this strategy asks SqliteJdbcAndroidNativeSupport to
 * extract the Android native library and retries the build with it.
 */
package dev.synevan

import java.io.File
import java.io.IOException

class SqliteJdbcRepairStrategy(
  private val paths: RuntimePaths,
  private val gradleHomes: List<File> = listOf(paths.gradleHome),
  private val support: SqliteJdbcAndroidNativeSupport = SqliteJdbcAndroidNativeSupport(),
) : RepairStrategy {
  override val id = "sqlite-jdbc-android-native"

  @Throws(IOException::class)
  override fun repair(failure: BuildFailure, state: BuildRepairState): RepairOutcome? {
    if (failure.kind != BuildFailureKind.SQLITE_NATIVE_MISMATCH) return null
    // The prepared directory is runtimeRoot/lib/sqlite-jdbc/<version>; any null from support makes
    // this strategy return null.
    val prepared =
      support.prepareForFailure(
        failure.output,
        gradleHomes,
        File(paths.runtimeRoot, "lib/sqlite-jdbc"),
      )
        ?: return null
    return RepairOutcome(
      state.copy(sqliteJdbcLibDir = prepared),
      "Retrying with Android sqlite-jdbc native",
    )
  }
}
