/*
 * Finds APK build outputs under a project tree and describes each one by a module path and a
 * variant path taken from where it sits. collect gathers the qualifying APKs, sorted by module,
 * variant and file name. It proposes an automatic choice only when there is one APK, or when
 * exactly one of them is universal. selectForTarget narrows the list to a requested module and
 * then a variant, falling back to the wider list at each step when nothing matches.
 */
package dev.synevan

import java.io.File

class ArtifactCollector {
  fun collect(projectRoot: File): BuildArtifacts {
    val apks =
      projectRoot.walkTopDown()
        .filter { file -> isApkOutput(file) }
        .map { file -> file.toArtifact(projectRoot) }
        .sortedWith(compareBy<ApkArtifact>({ it.modulePath }, { it.variantPath }, { it.file.name }))
        .toList()
    val only = apks.singleOrNull()
    // With several APKs, the automatic pick exists only if exactly one is universal; otherwise it
    // is null.
    val universal = apks.filter { it.universal }.singleOrNull()
    return BuildArtifacts(apks, only ?: universal)
  }

  /** Narrows artifacts to the target module and variant, keeping the wider set when nothing matches. */
  fun selectForTarget(
    artifacts: BuildArtifacts,
    target: BuildTarget,
  ): BuildArtifacts {
    val moduleMatches =
      if (target.modulePath == ":") {
        artifacts.apks
      } else {
        artifacts.apks.filter { it.modulePath == target.modulePath }.ifEmpty { artifacts.apks }
      }
    // Lowercasing and dropping non-alphanumerics lets "freeDebug", "free/debug" and "free-debug"
    // compare equal.
    val normalizedVariant = target.variant.normalizedVariant()
    val selected =
      if (normalizedVariant.isEmpty()) {
        moduleMatches
      } else {
        val variantMatches =
          moduleMatches.filter { artifact ->
            artifact.variantPath.normalizedVariant() == normalizedVariant ||
              artifact.file.nameWithoutExtension.normalizedVariant().contains(normalizedVariant)
          }
        variantMatches.ifEmpty { moduleMatches }
      }
    val automatic =
      selected.singleOrNull()
        ?: selected.filter { it.universal }.singleOrNull()
    return BuildArtifacts(selected, automatic)
  }

  private fun String.normalizedVariant(): String = lowercase().filter { it.isLetterOrDigit() }

  private fun isApkOutput(file: File): Boolean {
    val path = file.invariantSeparatorsPath
    return file.isFile &&
      file.extension.equals("apk", ignoreCase = true) &&
      "/build/outputs/apk/" in path &&
      "/androidTest/" !in path &&
      !file.name.contains("unaligned", ignoreCase = true)
  }

  private fun File.toArtifact(root: File): ApkArtifact {
    val relative = canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath
    val parts = relative.split('/')
    val buildIndex = parts.indexOf("build")
    val apkIndex = parts.indexOf("apk")
    val modulePath = if (buildIndex > 0) ":${parts.take(buildIndex).joinToString(":")}" else ":"
    // For app/build/outputs/apk/free/debug/app-free-debug.apk, "build" is at index 1, which gives
    // module :app, and the parts between "apk" and the file name give variant free/debug.
    val variant = if (apkIndex in 0 until parts.lastIndex) parts.subList(apkIndex + 1, parts.lastIndex).joinToString("/") else ""
    return ApkArtifact(
      file = canonicalFile,
      modulePath = modulePath,
      variantPath = variant,
      universal = name.contains("universal", ignoreCase = true),
    )
  }
}
