/*
 * Runs one Android build from a Git URL to a verified APK: it clones and optionally checks out a
 * ref, prepares a sandboxed workspace, scans for Gradle roots, provisions runtimes, probes Gradle
 * tasks to pick a target, runs Gradle with repair-driven retries, then verifies and publishes the
 * APK. Progress is reported through the onState callback in order: Cloning, Preparing, Building,
 * FindingApk, then Success, Failed or Cancelled. Local receipt variables collect facts as each
 * stage completes. Every exit path writes a receipt through the nested emitReceipt, so a failure's
 * receipt still holds whatever earlier stages recorded.
 */
package dev.synevan

import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.security.NoSuchAlgorithmException
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.TransportException
import org.json.JSONException

/**
 * Every collaborator has a production default, so callers replace only what they need. The default
 * gradleTaskProber reuses the executor parameter, so a substituted executor reaches both probing
 * and building. A null receiptSink disables receipts, and a null runtimeProvisioner makes runtime
 * checks fail rather than install anything.
 */
class BuildOrchestrator(
    private val paths: RuntimePaths,
    private val cloner: (String, File, GitHttpCredentials?) -> File = JGitCloner()::clone,
    private val workspaceFactory: BuildWorkspaceFactory = BuildSandboxManager(paths),
    private val runPruner: () -> Unit = BuildRunPruner(paths)::prepareForRun,
    private val referenceCheckout: (File, String, GitHttpCredentials?) -> Unit = GitReferenceCheckout()::checkout,
    private val commitResolver: (File) -> String? = { repo ->
        Git.open(repo).use { it.repository.resolve("HEAD")?.name }
    },
    private val receiptSink: BuildReceiptSink? = null,
    private val executor: CommandExecutor = DefaultProcessExecutor(),
    private val scanner: RepositoryScanner = RepositoryScanner(),
    private val gradleTaskProber: GradleTaskProber = GradleProbe(executor),
    private val jdkRequirementDetector: JdkRequirementDetector = JdkRequirementDetector(),
    private val targetPlanner: BuildTargetPlanner = BuildTargetPlanner(),
    private val runtimeProbe: RuntimeProbe = RuntimeProbe(),
    private val runtimeRequirementResolver: RuntimeRequirementResolver =
        RuntimeRequirementResolver(),
    private val runtimeProvisioner: ((Collection<RuntimeRequirement>) -> Unit)? = null,
    private val resourceProvider: () -> DeviceResources =
        DeviceResourceProbe(storageRoot = paths.filesRoot)::inspect,
    private val resourcePlanner: BuildResourcePlanner = BuildResourcePlanner(),
    private val failureClassifier: FailureClassifier = FailureClassifier(),
    private val commandFactory: GradleCommandFactory = GradleCommandFactory(),
    private val artifactCollector: ArtifactCollector = ArtifactCollector(),
    private val apkVerifier: (File) -> Unit = ApkVerifier()::verify,
    private val signatureVerifier: (File) -> ApkSignatureReport = ApkSignatureVerifier()::verify,
    private val artifactPublisher: (File, ApkSignatureReport?) -> File = { apk, _ -> apk },
    private val preloadLibrary: File? = null,
    private val cmakeFetchContentSupport: CmakeFetchContentSupport =
        CmakeFetchContentSupport(),
) {
    @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun build(
        rawUrl: String,
        credentials: GitHttpCredentials? = null,
        gitRef: String? = null,
        selectedTaskPath: String? = null,
        onState: (BuildState) -> Unit = {},
    ): File {
        // Taken before any work so the receipt duration covers cloning and probing as well as
        // Gradle.
        val startedNanos = System.nanoTime()
        // A blank or whitespace-only ref is treated as no ref, so "  " builds the default branch
        // and gets the same workspace key as passing null.
        val normalizedRef = gitRef?.trim()?.takeIf(String::isNotEmpty)
        // A ref that is already a full commit hash is recorded until the real HEAD is resolved.
        var receiptCommit =
            normalizedRef?.lowercase()?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }
        var receiptGradleRoots = 0
        var receiptTarget: String? = null
        var receiptRequirements: List<String> = emptyList()
        val receiptRepairs = mutableListOf<String>()
        var receiptArtifacts: List<String> = emptyList()
        var receiptArtifactPaths: List<String> = emptyList()
        var receiptSignature: ApkSignatureReport? = null
        var receiptPublishedArtifact: String? = null
        var lastFailureKind: BuildFailureKind? = null

        // Receipts are only written for builds pinned to a full commit hash.
        @Throws(IOException::class, JSONException::class)
        fun emitReceipt(result: BuildReceiptResult) {
            // Rechecks the pattern because commitResolver may return any string; a non-hex or
            // short value silently suppresses the receipt instead of writing a malformed one.
            val commit = receiptCommit?.takeIf { it.matches(Regex("[0-9a-f]{40}")) } ?: return
            val sink = receiptSink ?: return
            sink.write(
                BuildReceipt(
                    repository = rawUrl,
                    commit = commit,
                    gradleRoots = receiptGradleRoots,
                    selectedTarget = receiptTarget,
                    requirements = receiptRequirements,
                    repairs = receiptRepairs.toList(),
                    artifacts = receiptArtifacts,
                    result = result,
                    failureKind = lastFailureKind?.name,
                    durationMs = ((System.nanoTime() - startedNanos) / 1_000_000).coerceAtLeast(0),
                    artifactSha256 = receiptSignature?.apkSha256,
                    certificateSha256 = receiptSignature?.certificateSha256 ?: emptyList(),
                    signatureSchemes = receiptSignature?.schemes ?: emptyList(),
                    artifactPath = receiptPublishedArtifact,
                    artifactPaths = receiptArtifactPaths,
                ),
            )
        }
        // The catch blocks below are ordered so the cancellation and selection exceptions are
        // handled before the catch-all Throwable, which would otherwise swallow them and report
        // them as failures.
        try {
            val url = GitRepositoryUrl.parse(rawUrl)
            prepareDirectories()
            runPruner()
            // Resources are checked before cloning so a device that cannot start a build fails
            // before any network or disk work.
            resourcePlanner.requireStartable(resourceProvider())
            onState(BuildState.Cloning)
            val acquiredRepo = cloner(url.value, workspaceFor(url.value, normalizedRef), credentials)
            // The checkout runs on the already cloned directory, so the clone itself always
            // fetches without regard to the ref.
            if (normalizedRef != null) referenceCheckout(acquiredRepo, normalizedRef, credentials)
            // Only resolved when a sink exists; a null HEAD keeps the earlier value, which is the
            // pinned hash or null.
            if (receiptSink != null) receiptCommit = commitResolver(acquiredRepo) ?: receiptCommit
            val workspace =
                workspaceFactory.prepare(sourceKey(url.value, normalizedRef), acquiredRepo)
            val repo = workspace.sourceRoot
            onState(BuildState.Preparing)
            val profile = scanner.scan(repo)
            receiptGradleRoots = profile.gradleRoots.size
            // Runs after receiptGradleRoots is set, so a repository with no roots still reports 0
            // in its failure receipt.
            check(profile.gradleRoots.isNotEmpty()) {
                "Repository contains no Gradle root with settings and a Gradle wrapper"
            }
            val bootstrapStatus = runtimeProbe.inspect(paths, RuntimeRequirements.bootstrap())
            check(bootstrapStatus.ready) {
                "Runtime missing: ${bootstrapStatus.missing.joinToString(", ")}"
            }
            // Takes the highest JDK requirement over all roots, for example roots detected at 11
            // and 17 yield 17; roots with no detection are dropped, and no detections at all leave
            // preProbeRequirements empty.
            val discoveredJdk = profile.gradleRoots.mapNotNull { root ->
                jdkRequirementDetector.detect(root.root)
            }.maxOrNull()
            val preProbeRequirements =
                discoveredJdk?.let { listOf(RuntimeRequirement.Jdk(it)) } ?: emptyList()
            // The JDK must be installed before probing, because the probe below runs Gradle with
            // paths.javaHome and paths.javaBinary.
            if (preProbeRequirements.isNotEmpty()) {
                receiptRequirements = (RuntimeRequirements.bootstrap() + preProbeRequirements)
                    .distinct().map { it.label }
                ensureRuntime(preProbeRequirements)
            }
            val env = environment(workspace)
            // Every root is probed, not only the eventual target, since the planner needs all
            // candidates to choose or to list them for the user.
            val probes = profile.gradleRoots.map { root ->
                gradleTaskProber.probe(root.root, paths.javaHome, paths.javaBinary, workspace.home, env) {
                    onState(BuildState.Output(it))
                }
            }
            val targetPlan = targetPlanner.plan(probes)
            // An explicit task path must match exactly one candidate; zero or duplicate matches
            // both end in error. Without a request the planner's automatic choice is used, and if
            // it has none the caller receives the candidate list to pick from.
            val target = selectedTaskPath?.let { requested ->
                targetPlan.candidates.singleOrNull { it.taskPath == requested }
                    ?: error("Selected Gradle target is not available: $requested")
            } ?: targetPlan.automaticTarget
            ?: throw BuildTargetSelectionRequired(targetPlan.candidates)
            receiptTarget = target.taskPath
            onState(BuildState.Output("Selected ${target.taskPath} in ${target.root.name}"))
            // Canonical files are compared so different spellings of the same root directory still
            // match the target.
            val selectedProbe = probes
                .filter { it.root.canonicalFile == target.root.canonicalFile }
            val requirements =
                (runtimeRequirementResolver.resolve(selectedProbe) + preProbeRequirements).distinct()
            receiptRequirements = requirements.map { it.label }
            ensureRuntime(requirements)
            val androidProjects = selectedProbe
                .flatMap(GradleProbeResult::androidProjects)
            // Counts distinct module paths with a floor of one, so a probe that found no Android
            // projects still plans for a single module.
            val moduleCount = androidProjects.map(AndroidProjectMetadata::modulePath).distinct().size
                .coerceAtLeast(1)
            val hasNativeBuild = androidProjects.any(AndroidProjectMetadata::nativeBuildConfigured)
            // Reads resources again instead of reusing the startup reading, since cloning and
            // probing may have consumed disk or memory.
            var resourcePlan =
                resourcePlanner.initial(
                    resourceProvider(),
                    BuildWorkload(moduleCount, hasNativeBuild),
                )
            onState(
                BuildState.Output(
                    "Resources: Gradle ${resourcePlan.gradleHeapMb} MB, " +
                            "Kotlin ${resourcePlan.kotlinHeapMb} MB, workers ${resourcePlan.maxWorkers}",
                ),
            )
            onState(BuildState.Building)
            var repairState = BuildRepairState(resourcePlan, null)
            // listOfNotNull drops the runtime strategy when no provisioner is configured, leaving
            // the other three strategies.
            val repairs = RepairRegistry(
                listOfNotNull(
                    ResourceRepairStrategy(resourcePlanner),
                    SqliteJdbcRepairStrategy(
                        paths,
                        listOf(workspace.gradleHome, paths.gradleHome),
                    ),
                    CmakeFetchContentRepairStrategy(paths, cmakeFetchContentSupport),
                    runtimeProvisioner?.let { RuntimeCapabilityRepairStrategy(it) },
                )
            )
            var result = executeGradle(
                target = target,
                workspace = workspace,
                resourcePlan = repairState.resourcePlan,
                sqliteJdbcLibDir = repairState.sqliteJdbcLibDir,
                onState = onState,
            )
            // Retry while a repair strategy can handle the classified failure.
            while (result.exitCode != 0) {
                val classifiedFailure = failureClassifier.classify(result.output)
                // Recorded on every failed attempt, so the catch block maps the receipt result
                // from the most recent classification even if a later step throws.
                lastFailureKind = classifiedFailure.kind
                // A null repair means no strategy handles this failure, which ends the loop with a
                // non-zero result.
                val repair = repairs.apply(classifiedFailure, repairState) ?: break
                // One entry per attempt, so a failure repaired twice appears twice in the receipt.
                receiptRepairs += classifiedFailure.kind.name
                repairState = repair.state
                onState(BuildState.Output(repair.message))
                result = executeGradle(
                    target = target,
                    workspace = workspace,
                    resourcePlan = repairState.resourcePlan,
                    sqliteJdbcLibDir = repairState.sqliteJdbcLibDir,
                    onState = onState,
                )
            }
            if (result.exitCode != 0) {
                // Classifies again because the loop can exit through break on a failure it already
                // classified; the message keeps only the last 1,200 characters of output.
                val failure = failureClassifier.classify(result.output)
                lastFailureKind = failure.kind
                error(
                    "${failure.kind}: Gradle failed with exit ${result.exitCode}: " +
                            result.output.takeLast(1_200),
                )
            }
            onState(BuildState.FindingApk)
            // Collects every APK under the target root, then narrows the list to those belonging
            // to the selected task.
            val artifacts = artifactCollector.selectForTarget(
                artifactCollector.collect(target.root),
                target,
            )
            // Set before the emptiness check so a failure receipt still shows what the collector
            // found.
            receiptArtifacts = artifacts.apks.map { it.file.name }
            receiptArtifactPaths = artifacts.apks.map { it.file.canonicalPath }
            check(artifacts.apks.isNotEmpty()) {
                "Gradle succeeded but no APK was produced for ${target.taskPath}"
            }
            // More than one APK with no automatic choice is handed back to the caller instead of
            // being picked arbitrarily.
            val apk = artifacts.automaticArtifact ?: throw ArtifactSelectionRequired(artifacts.apks)
            // Structural verification runs before signature verification, and both run before
            // publishing so only a checked file is retained.
            apkVerifier(apk.file)
            onState(BuildState.Output("Verifying APK signature"))
            val signature = signatureVerifier(apk.file)
            receiptSignature = signature
            val artifact = artifactPublisher(apk.file, signature)
            // The default publisher returns the input file itself; a custom publisher that copies
            // must leave a non-empty regular file here.
            check(artifact.isFile && artifact.length() > 0L) {
                "Verified APK could not be retained"
            }
            receiptPublishedArtifact = artifact.canonicalPath
            emitReceipt(BuildReceiptResult.PASS)
            onState(BuildState.Success(artifact))
            return artifact
        } catch (cancelled: BuildCancelledException) {
            // Cancellation is rethrown unchanged so callers can tell it apart from failures.
            emitReceipt(BuildReceiptResult.CANCELLED)
            onState(BuildState.Cancelled)
            throw cancelled
        } catch (required: BuildTargetSelectionRequired) {
            // Selection requests emit no Failed state, since the caller is expected to retry with
            // a chosen target or artifact.
            emitReceipt(BuildReceiptResult.NEEDS_SELECTION)
            throw required
        } catch (required: ArtifactSelectionRequired) {
            emitReceipt(BuildReceiptResult.NEEDS_SELECTION)
            throw required
        } catch (failure: Throwable) {
            // A kind already set by the Gradle retry loop wins; otherwise the exception's own
            // output or message is classified.
            lastFailureKind = lastFailureKind ?: failure.classifiedFailureKind()
            val result = when (lastFailureKind) {
                BuildFailureKind.AUTH_REQUIRED,
                BuildFailureKind.MISSING_CONFIG,
                    -> BuildReceiptResult.NEEDS_SECRET
                BuildFailureKind.MISSING_PLATFORM,
                BuildFailureKind.MISSING_BUILD_TOOLS,
                BuildFailureKind.MISSING_NDK,
                BuildFailureKind.MISSING_CMAKE,
                BuildFailureKind.JDK_INCOMPATIBLE,
                    -> BuildReceiptResult.UNSUPPORTED_TOOLCHAIN
                BuildFailureKind.GIT_METADATA_INVALID ->
                    BuildReceiptResult.GIT_METADATA_INVALID
                BuildFailureKind.DISK_PRESSURE,
                BuildFailureKind.KOTLIN_OOM,
                BuildFailureKind.GRADLE_OOM ->
                    BuildReceiptResult.RESOURCE_LIMIT
                BuildFailureKind.SOURCE_COMPILATION ->
                    BuildReceiptResult.BROKEN_UPSTREAM
                BuildFailureKind.NETWORK_TIMEOUT,
                BuildFailureKind.NETWORK_FAILURE ->
                    BuildReceiptResult.TIMEOUT
                BuildFailureKind.SQLITE_NATIVE_MISMATCH,
                BuildFailureKind.CMAKE_FETCHCONTENT_HTTPS,
                BuildFailureKind.UNKNOWN,
                    -> BuildReceiptResult.ENGINE_BUG
                // With no classified kind, the receipt result falls back to matching the exception
                // message, so the "Runtime missing" text raised by runtime checks lands in
                // UNSUPPORTED_TOOLCHAIN.
                null -> when {
                    failure.message.orEmpty().contains("authentication", ignoreCase = true) ->
                        BuildReceiptResult.NEEDS_SECRET
                    failure.message.orEmpty().contains(".gitmodules", ignoreCase = true) ->
                        BuildReceiptResult.GIT_METADATA_INVALID
                    failure.message.orEmpty().contains("No runtime package", ignoreCase = true) ||
                            failure.message.orEmpty().contains("Runtime missing", ignoreCase = true) ->
                        BuildReceiptResult.UNSUPPORTED_TOOLCHAIN
                    failure.message.orEmpty().contains("No space left", ignoreCase = true) ->
                        BuildReceiptResult.RESOURCE_LIMIT
                    else -> BuildReceiptResult.ENGINE_BUG
                }
            }
            emitReceipt(result)
            // Exceptions without a message are reported by their simple class name so the state is
            // never blank.
            onState(BuildState.Failed(failure.message ?: failure::class.java.simpleName))
            throw failure
        }
    }

    private fun Throwable.classifiedFailureKind(): BuildFailureKind? {
        // Probe failures carry Gradle's output separately, and that output rather than the
        // exception message is what the classifier reads.
        val output = if (this is GradleProbeException) output else message.orEmpty()
        // UNKNOWN is turned into null so that a JGit TransportException can still map to a network
        // failure and other exceptions fall through to the message checks in build.
        return failureClassifier.classify(output).kind.takeUnless { it == BuildFailureKind.UNKNOWN }
            ?: if (this is TransportException) {
                BuildFailureKind.NETWORK_FAILURE
            } else {
                null
            }
    }

    private fun ensureRuntime(requirements: Collection<RuntimeRequirement>) {
        // A configured provisioner fully replaces the check; it is trusted to install or throw,
        // and the probe below is skipped.
        runtimeProvisioner?.let {
            it(requirements)
            return
        }
        val status = runtimeProbe.inspect(paths, requirements)
        check(status.ready) { "Runtime missing: ${status.missing.joinToString(", ")}" }
    }

    private fun ambiguousTargetMessage(plan: BuildTargetPlan): String {
        if (plan.candidates.isEmpty()) return "No APK-producing assemble task was discovered"
        val choices =
            plan.candidates.take(8).joinToString(", ") { candidate -> candidate.taskPath }
        return "Multiple equally likely APK build targets: $choices"
    }

    @Throws(IOException::class)
    private fun executeGradle(
        target: BuildTarget,
        workspace: BuildWorkspace,
        resourcePlan: BuildResourcePlan,
        sqliteJdbcLibDir: File?,
        onState: (BuildState) -> Unit,
    ): ProcessResult =
        executor.execute(
            commandFactory.create(
                projectRoot = target.root,
                javaHome = paths.javaHome,
                userHome = workspace.home,
                javaBinary = paths.javaBinary,
                aapt2 = paths.aapt2,
                task = target.taskPath,
                resourcePlan = resourcePlan,
                sqliteJdbcLibDir = sqliteJdbcLibDir,
            ),
            target.root,
            environment(workspace),
        ) { onState(BuildState.Output(it)) }

    private fun prepareDirectories() {
        // mkdirs is called on each directory and its result ignored, so directories that already
        // exist are left alone.
        listOf(paths.projects, paths.gradleHome, paths.temp, paths.builds).forEach(File::mkdirs)
    }

    // The ref is appended so the same repository at different refs gets separate keys, for example
    // "url@main" versus "url".
    private fun sourceKey(url: String, gitRef: String?): String =
        gitRef?.let { "$url@$it" } ?: url

    private fun workspaceFor(url: String, gitRef: String?): File =
        File(paths.projects, sourceKey(url, gitRef).hashCode().toUInt().toString(16))

    // Rebuilt for every probe and Gradle run, so the read-only cache check reflects the shared
    // Gradle home at call time.
    private fun environment(workspace: BuildWorkspace): Map<String, String> =
        buildMap {
            // HOME and the Android user directories point into the workspace so tools write their
            // state there.
            put("HOME", workspace.home.absolutePath)
            put("ANDROID_USER_HOME", File(workspace.home, ".android").absolutePath)
            put("ANDROID_SDK_HOME", workspace.home.absolutePath)
            put("JAVA_HOME", paths.javaHome.absolutePath)
            put("ANDROID_HOME", paths.androidSdk.absolutePath)
            put("ANDROID_SDK_ROOT", paths.androidSdk.absolutePath)
            put("GRADLE_USER_HOME", workspace.gradleHome.absolutePath)
            // Gradle only uses a read-only dependency cache that contains modules-2, so the
            // variable is set only when the shared home already has one; GRADLE_USER_HOME itself
            // stays per workspace.
            val readOnlyCache = File(paths.gradleHome, "caches")
            if (File(readOnlyCache, "modules-2").isDirectory) {
                put("GRADLE_RO_DEP_CACHE", readOnlyCache.absolutePath)
            }
            put("TMPDIR", workspace.temp.absolutePath)
            put(
                "SYNEVAN_CMAKE_FETCHCONTENT_HOOK",
                File(paths.builds, "fetchcontent/hook.cmake").absolutePath,
            )
            // Only set when a preload library was supplied; otherwise the variable is absent from
            // the map.
            preloadLibrary?.let { put("LD_PRELOAD", it.absolutePath) }
        }
}
