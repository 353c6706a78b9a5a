/*
 * Exception carrying the candidate APKs, whose file names form its message.
 */
package dev.synevan

class ArtifactSelectionRequired(val artifacts: List<ApkArtifact>) :
  IllegalStateException(
    "Multiple APK artifacts require selection: ${artifacts.joinToString { it.file.name }}",
  )
