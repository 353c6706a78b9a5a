/*
 * Installs a list of runtime artifacts under a runtime root, one after another. It skips any
 * artifact whose marker file matches its current URL and checksum and whose directory passes a
 * check for its kind. Each other artifact is downloaded to a temp archive, its stale directories
 * are cleared, and it is extracted, given a fixed layout and then marked, with progress reported
 * through onState. The kind, taken from artifact.kind or from the id prefix, decides which
 * prepare, repair and check steps run. After all artifacts, an injected probe must report the
 * runtime ready, or install throws.
 */
package dev.synevan

import java.io.File
import java.nio.file.Files

/**
 * Download, extraction and the final readiness check come in as functions, defaulting to
 * RuntimeDownloader (given the artifact URL and sha256), ArchiveExtractor and
 * RuntimeProbe.inspect.
 */
class RuntimeInstaller(
    private val paths: RuntimePaths,
    private val artifacts: List<RuntimeArtifact>,
    private val download: (RuntimeArtifact, File, (Long, Long) -> Unit) -> File = { artifact, file, progress ->
        RuntimeDownloader().download(
            artifact.url,
            file,
            artifact.sha256,
            progress,
        )
    },
    private val extract: (File, ArchiveFormat, File) -> Unit = ArchiveExtractor()::extract,
    private val probe: (RuntimePaths) -> RuntimeStatus = RuntimeProbe().let { probe -> { runtimePaths -> probe.inspect(runtimePaths) } },
) {
    // Artifacts are handled in list order. Downloading states carry a 1-based position, so the
    // second of three artifacts reports 2 of 3.
    fun install(onState: (RuntimeInstallState) -> Unit = {}) {
        paths.temp.mkdirs()
        artifacts.forEachIndexed { index, artifact ->
            val installedMarker = marker(artifact)
            when {
                // postInstall runs even when nothing is downloaded, so layout repair and the CMake
                // bridge are applied again to an existing install.
                isCurrentInstall(artifact, installedMarker) -> postInstall(artifact)
                else -> {
                    // The old marker is removed before any work, so a failure partway leaves no
                    // marker and the next run starts this artifact over.
                    if (installedMarker.exists()) installedMarker.delete()
                    val archive = archiveFile(artifact)
                    onState(RuntimeInstallState.Downloading(artifact.id, index + 1, artifacts.size))
                    download(artifact, archive) { downloaded, total ->
                        onState(RuntimeInstallState.Downloading(artifact.id, index + 1, artifacts.size, downloaded, total))
                    }
                    // Stale directories are removed only after the download returns, so a failed
                    // download leaves the previous install on disk.
                    prepareForInstall(artifact)
                    onState(RuntimeInstallState.Extracting(artifact.id))
                    artifact.targetDir.mkdirs()
                    extract(archive, artifact.format, artifact.targetDir)
                    postInstall(artifact)
                    // The marker is written only after extraction and post-install repair succeed.
                    // Its .synevan parent directory may not exist yet.
                    marker(artifact).apply {
                        parentFile?.mkdirs()
                        writeText(markerIdentity(artifact))
                    }
                    // The archive is deleted only on success; if an earlier step throws, it stays
                    // in the temp directory.
                    archive.delete()
                    onState(RuntimeInstallState.Installed(artifact.id))
                }
            }
        }
        // check throws IllegalStateException listing the missing parts, so Ready is reported only
        // when the probe says ready.
        val status = probe(paths)
        check(status.ready) { "Runtime incomplete: ${status.missing.joinToString()}" }
        onState(RuntimeInstallState.Ready)
    }

    // The marker must exist and match markerIdentity exactly. After that, only PLATFORM and NDK
    // artifacts get a disk check, and every other kind, including none, counts as current.
    private fun isCurrentInstall(
        artifact: RuntimeArtifact,
        installedMarker: File,
    ): Boolean {
        if (!installedMarker.exists()) return false
        if (installedMarker.readText() != markerIdentity(artifact)) return false
        return when (kindOf(artifact)) {
            RuntimePackageKind.PLATFORM -> isUsablePlatform(artifact)
            RuntimePackageKind.NDK -> isUsableNdk(artifact)
            else -> true
        }
    }

    // With no derivable version, the platform is taken as usable. If android-<v>/android.jar
    // exists, a package.xml, when present, must name platforms;android-<v>. Otherwise any
    // directory whose name starts with android-<v> and holds android.jar is enough, since
    // repairPlatformLayout renames it later.
    private fun isUsablePlatform(artifact: RuntimeArtifact): Boolean {
        val version = versionOf(artifact) ?: return true
        val desired = File(artifact.targetDir, "android-$version")
        if (File(desired, "android.jar").isFile) {
            val packageXml = File(desired, "package.xml")
            return !packageXml.isFile || packageXml.readText().contains("path=\"platforms;android-$version\"")
        }
        return artifact.targetDir.listFiles()?.any {
            it.isDirectory && it.name.startsWith("android-$version") && File(it, "android.jar").isFile
        } == true
    }

    // compatVersion is preferred over version as the directory name that clang is looked up under.
    // With neither set, the NDK counts as usable.
    private fun isUsableNdk(artifact: RuntimeArtifact): Boolean {
        val exposedVersion = artifact.compatVersion ?: artifact.version ?: return true
        val clang = File(
            File(artifact.targetDir, exposedVersion),
            "toolchains/llvm/prebuilt/linux-x86_64/bin/clang",
        )
        // A relative symlink target is resolved against clang's own directory, and the target's
        // execute bit is what gets checked.
        return if (Files.isSymbolicLink(clang.toPath())) {
            val target = Files.readSymbolicLink(clang.toPath())
            val parent = clang.parentFile ?: return false
            val targetPath = parent.toPath().resolve(target).normalize()
            targetPath.toFile().canExecute()
        } else {
            (clang.exists() || Files.isSymbolicLink(clang.toPath())) && clang.canExecute()
        }
    }

    // Each failed recursive delete throws via check, which stops the install before anything is
    // extracted over partial leftovers.
    private fun prepareForInstall(artifact: RuntimeArtifact) {
        when (kindOf(artifact)) {
            RuntimePackageKind.PLATFORM -> {
                val version = versionOf(artifact) ?: return
                artifact.targetDir.listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith("android-$version") }
                    ?.forEach { check(it.deleteRecursively()) { "Could not remove stale ${it.name}" } }
            }
            RuntimePackageKind.NDK -> {
                val exposedVersion = artifact.compatVersion ?: artifact.version
                if (exposedVersion != null) {
                    val target = File(artifact.targetDir, exposedVersion)
                    if (target.exists()) check(target.deleteRecursively()) { "Could not remove stale NDK $exposedVersion" }
                }
                // Any android-ndk-* directory is removed so that repairNdkLayout's firstOrNull can
                // only pick the freshly extracted root.
                artifact.targetDir.listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith("android-ndk-") }
                    ?.forEach { check(it.deleteRecursively()) { "Could not remove stale ${it.name}" } }
            }
            // The whole JDK target directory is removed before extraction.
            RuntimePackageKind.JDK -> {
                if (artifact.targetDir.exists()) {
                    check(artifact.targetDir.deleteRecursively()) { "Could not remove stale JDK ${artifact.targetDir}" }
                }
            }
            else -> Unit
        }
    }

    private fun postInstall(artifact: RuntimeArtifact) {
        when (kindOf(artifact)) {
            RuntimePackageKind.PLATFORM -> repairPlatformLayout(artifact)
            RuntimePackageKind.NDK -> repairNdkLayout(artifact)
            // Without a detectable CMake root, neither the permission repair nor the bridge
            // install runs.
            RuntimePackageKind.CMAKE -> cmakeRoot(artifact)?.also {
                repairCmakePermissions(it)
                CmakeFetchContentSupport().installBridge(it)
            }
            else -> Unit
        }
    }

    // Renames the extracted android-<v>* root to exactly android-<v>, unless that directory
    // already has android.jar.
    private fun repairPlatformLayout(artifact: RuntimeArtifact) {
        val version = versionOf(artifact) ?: return
        val desired = File(artifact.targetDir, "android-$version")
        if (File(desired, "android.jar").exists()) return
        val source = artifact.targetDir.listFiles()?.firstOrNull {
            it.isDirectory && it.name.startsWith("android-$version") && File(it, "android.jar").isFile
        } ?: error("Android platform $version archive root not found")
        // A desired directory without android.jar blocks the rename, so the install fails instead
        // of merging into it.
        check(!desired.exists()) { "Android platform $version target exists but is incomplete" }
        check(source.renameTo(desired)) { "Could not normalize ${source.name} to ${desired.name}" }
    }

    // Exposes the extracted android-ndk-* root under the compat or plain version name, then
    // rewrites its metadata to that name.
    private fun repairNdkLayout(artifact: RuntimeArtifact) {
        val exposedVersion = artifact.compatVersion ?: artifact.version ?: return
        val desired = File(artifact.targetDir, exposedVersion)
        if (!desired.exists()) {
            val source = artifact.targetDir.listFiles()?.firstOrNull {
                it.isDirectory && it.name.startsWith("android-ndk-")
            } ?: error("NDK archive root not found after extracting ${artifact.id}")
            check(source.renameTo(desired)) { "Could not expose NDK ${source.name} as $exposedVersion" }
        }
        repairNdkMetadata(desired, exposedVersion)
    }

    // Pkg.Revision and Pkg.BaseRevision lines are replaced with the exposed version, and all other
    // lines are kept. The file is rewritten with \n separators and a trailing newline.
    private fun repairNdkMetadata(
        ndkDir: File,
        version: String,
    ) {
        val properties = File(ndkDir, "source.properties")
        check(properties.exists()) { "NDK source.properties missing" }
        properties.writeText(
            properties.readLines().joinToString(separator = "\n", postfix = "\n") { line ->
                when {
                    line.startsWith("Pkg.Revision =") -> "Pkg.Revision = $version"
                    line.startsWith("Pkg.BaseRevision =") -> "Pkg.BaseRevision = $version"
                    else -> line
                }
            },
        )
    }

    // Uses targetDir/<version> when it is a directory, otherwise the first child directory that
    // contains bin/cmake.
    private fun cmakeRoot(artifact: RuntimeArtifact): File? {
        val explicitVersioned = artifact.version?.let { File(artifact.targetDir, it) }
        if (explicitVersioned?.isDirectory == true) return explicitVersioned
        return artifact.targetDir.listFiles()?.firstOrNull { it.isDirectory && File(it, "bin/cmake").exists() }
    }

    private fun repairCmakePermissions(cmakeRoot: File) {
        val bin = File(cmakeRoot, "bin")
        // Missing tools are skipped. Each tool that is present gets execute permission for all
        // users, and a failure throws.
        listOf("cmake", "cpack", "ctest", "ninja").forEach { name ->
            val executable = File(bin, name)
            if (executable.exists()) check(executable.setExecutable(true, false)) { "Could not make $name executable" }
        }
    }

    // An explicit kind wins over the id. For example, id cmake-3.22 maps to CMAKE and ndk-r26 to
    // NDK. A JDK is recognized only through an explicit kind.
    private fun kindOf(artifact: RuntimeArtifact): RuntimePackageKind? =
        artifact.kind ?: when {
            artifact.id.startsWith("platform-") -> RuntimePackageKind.PLATFORM
            artifact.id == "cmake" || artifact.id.startsWith("cmake-") -> RuntimePackageKind.CMAKE
            artifact.id == "ndk" || artifact.id.startsWith("ndk-") -> RuntimePackageKind.NDK
            else -> null
        }

    // Falls back to the id suffix, so platform-34 gives version 34 when version is null.
    private fun versionOf(artifact: RuntimeArtifact): String? =
        artifact.version ?: if (artifact.id.startsWith("platform-")) artifact.id.removePrefix("platform-") else null

    // Content of the install marker; a changed URL or checksum makes the install stale.
    private fun markerIdentity(artifact: RuntimeArtifact): String =
        buildString {
            append(artifact.url)
            // The checksum is lowercased, so a change only in hex letter case does not make the
            // install stale.
            artifact.sha256?.let { append("\nsha256=").append(it.lowercase()) }
        }

    // Markers live under runtimeRoot/.synevan/<id>.installed, one file per artifact id.
    private fun marker(artifact: RuntimeArtifact): File = File(paths.runtimeRoot, ".synevan/${artifact.id}.installed")

    private fun archiveFile(artifact: RuntimeArtifact): File {
        // Every format other than ZIP gets a .tar.xz name.
        val extension = if (artifact.format == ArchiveFormat.ZIP) ".zip" else ".tar.xz"
        return File(paths.temp, "${artifact.id}$extension")
    }
}
