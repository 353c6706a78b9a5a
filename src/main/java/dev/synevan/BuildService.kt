/*
 * Runs at most one repository build at a time as an Android foreground service, with start intents
 * carrying a repository URL, ref, task and source identity, or a cancel action. onStartCommand
 * records the run in a journal, moves to the foreground and hands the request to a single worker
 * thread running runBuild. runBuild resolves git credentials, prepares runtime tools, installs the
 * JVM launcher and drives BuildOrchestrator, turning its progress callbacks into UI events,
 * journal stages and notification text. Success, cancellation, system timeout, selection requests
 * and failures each close the journal entry with an outcome, and the finally block clears shared
 * run state and stops the service unless a newer start has arrived.
 */
package dev.synevan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class BuildService : Service() {
    /**
     * One worker thread means buildThread is the only thread that ever runs a build; the running
     * flag keeps a second build from being queued behind it.
     */
    private val workerExecutor = Executors.newSingleThreadExecutor()
    /**
     * Shared with the orchestrator and the Gradle probe, so cancelActive here can stop whichever
     * external command is running, and isCancellationRequested is what throwIfCancelled polls.
     */
    private val commandExecutor = DefaultProcessExecutor()
    /**
     * Set by compareAndSet in onStartCommand and cleared on a journal or foreground failure, or in
     * runBuild's finally block.
     */
    private val running = AtomicBoolean(false)
    /**
     * Lets the worker's catch blocks report TIMEOUT instead of CANCELLED when onTimeout caused the
     * interruption; reset at each start and at the end of each run.
     */
    private val timeoutRequested = AtomicBoolean(false)
    /**
     * Holds the worker thread only while runBuild executes, so cancellation and timeout on the
     * main thread have something to interrupt.
     */
    @Volatile
    private var buildThread: Thread? = null
    /**
     * The last message passed to publish, used to drop repeated progress lines.
     */
    private var lastStatus = ""
    /**
     * The phase last written to the journal, so stage is called only on a change and messages with
     * no phase of their own still carry one.
     */
    @Volatile
    private var currentRunId: String? = null
    @Volatile
    private var lastJournalPhase: BuildPhase? = null
    /**
     * Updated by every start, including cancel and ignored ones, so the finally block stops the
     * service only with the newest id.
     */
    @Volatile
    private var lastStartId = 0

    /**
     * Built on first use, which is in onStartCommand after filesDir is available.
     */
    private val journal by lazy { BuildRunJournal(File(RuntimePaths.from(filesDir).builds, "run-journal")) }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stored before any early return so a later stopSelfResult call covers this start too.
        lastStartId = startId
        if (intent?.action == ACTION_CANCEL) {
            requestCancellation()
            return START_NOT_STICKY
        }
        val request = BuildServiceRequest.fromIntentValues(
            url = intent?.getStringExtra(EXTRA_URL),
            ref = intent?.getStringExtra(EXTRA_REF),
            task = intent?.getStringExtra(EXTRA_TASK),
            sourceIdentity = intent?.getStringExtra(EXTRA_SOURCE_ID),
        )
        if (request.repoUrl.isBlank()) return START_NOT_STICKY
        // A start that arrives during a build is dropped, not queued.
        if (!running.compareAndSet(false, true)) return START_NOT_STICKY
        // If the run cannot be recorded, the build never starts and the service stops for this
        // start id.
        val record = try { journal.begin(request) } catch (e: Exception) {
            running.set(false)
            BuildEvents.publish(BuildUiState(message = "Cannot record build; check device storage"))
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        currentRunId = record.runId
        lastStatus = ""
        lastJournalPhase = record.phase
        BuildEvents.publish(BuildUiState(message = "Starting build", busy = true, runId = record.runId, phase = record.phase))
        // Clears any cancellation left from the previous run, which would otherwise make the first
        // throwIfCancelled throw at once.
        commandExecutor.resetCancellation()
        timeoutRequested.set(false)
        // Service types are passed only on API 29 and later; older versions get 0.
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // startForeground can throw when the system refuses a foreground start; the recorded run
        // is then closed as FAILED and nothing is handed to the worker.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification("Starting build"), foregroundServiceType)
        } catch (e: RuntimeException) {
            journal.finish(record.runId, "FAILED")
            BuildEvents.publish(BuildUiState(message = "Cannot start Android foreground build service", runId = record.runId, phase = BuildPhase.FAILED))
            currentRunId = null
            running.set(false)
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        workerExecutor.execute {
            buildThread = Thread.currentThread()
            try {
                runBuild(request)
            } finally {
                buildThread = null
            }
        }
        return START_NOT_STICKY
    }

    /**
     * During a build this kills the active command and interrupts the worker through shutdownNow;
     * otherwise the executor shuts down normally.
     */
    override fun onDestroy() {
        if (running.get()) {
            commandExecutor.cancelActive()
            workerExecutor.shutdownNow()
        } else {
            workerExecutor.shutdown()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The flag is set before the command is cancelled and the thread interrupted, so the worker's
     * catch blocks also record TIMEOUT for this run.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        timeoutRequested.set(true)
        commandExecutor.cancelActive()
        buildThread?.interrupt()
        currentRunId?.let { journal.finish(it, "TIMEOUT") }
        BuildEvents.publish(BuildUiState(message = TIMEOUT_MESSAGE, runId = currentRunId, phase = BuildPhase.CANCELLED))
        notifyStatus(TIMEOUT_MESSAGE)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun runBuild(request: BuildServiceRequest) {
        // Declared outside the try so the failure branch can redact credential values from error
        // messages.
        var credentials: GitHttpCredentials? = null
        try {
            throwIfCancelled()
            credentials = GitCredentialResolver(
                GitHubSessionRepository(
                    store = GitHubSessionStore.from(this),
                    refresh = GitHubAuthClient()::refresh,
                ),
            ).resolve(request.repoUrl)
            val paths = RuntimePaths.from(filesDir)
            // Uses the first entry of SUPPORTED_ABIS, which Android lists in order of preference;
            // a device reporting none fails the build.
            val provisioner = RuntimeProvisioner(paths, runtimeIndex(), Build.SUPPORTED_ABIS.firstOrNull() ?: error("Android ABI is unavailable"))
            val runtimeMaintenance = RuntimeMaintenance(provisioner::ensure)
            // The progress callback checks cancellation on every event, so a cancel during a tool
            // download aborts by throwing out of the callback.
            runtimeMaintenance.ensure(RuntimeRequirements.bootstrap()) {
                throwIfCancelled()
                publish(runtimeMessage(it), busy = true)
            }
            throwIfCancelled()
            val preload = NativeTagFix.resolve(applicationInfo.nativeLibraryDir)
            JvmLauncher.install(paths.javaBinary, preload, paths.temp)
            throwIfCancelled()
            // The artifact publisher refuses an APK without a verified signature and files it
            // under the current run id, which requireNotNull expects to still be set.
            val orchestrator = BuildOrchestrator(
                paths = paths,
                executor = commandExecutor,
                gradleTaskProber = GradleProbe(commandExecutor, GradleDistributionProvisioner(File(paths.gradleHome, "wrapper-cache"))),
                receiptSink = JsonBuildReceiptSink(File(paths.builds, "receipts"), currentRunId),
                signatureVerifier = ApkSignatureVerifier()::verify,
                runtimeProvisioner = { requirements ->
                    runtimeMaintenance.ensure(requirements) { publish(runtimeMessage(it), busy = true) }
                },
                artifactPublisher = { apk, signature ->
                    require(signature != null) { "APK must be signature-verified before storing" }
                    BuildArtifactStore(File(paths.builds, "artifacts")).publish(
                        runId = requireNotNull(currentRunId),
                        original = apk,
                        verifiedSha256 = signature.apkSha256,
                    )
                },
                preloadLibrary = preload,
            )
            val apk = orchestrator.build(
                rawUrl = request.repoUrl,
                credentials = credentials,
                gitRef = request.gitRef,
                selectedTaskPath = request.taskPath,
            ) { publish(buildMessage(it), busy = true) }
            // Reads the commit from the receipt file named after the run id; a missing or
            // unreadable file gives null, and a missing key gives an empty string.
            currentRunId?.let { runId ->
                val commit = runCatching { JSONObject(File(paths.builds, "receipts/run-$runId.json").readText()).optString("commit", "") }.getOrNull()
                journal.finish(runId, "PASS", commit, apk)
            }
            BuildEvents.publish(BuildUiState(message = "APK ready: ${apk.name}", runId = currentRunId, phase = BuildPhase.DONE, apk = apk))
            notifyStatus("APK ready")
        } catch (error: BuildCancelledException) {
            currentRunId?.let { runId ->
                val outcome = if (timeoutRequested.get()) "TIMEOUT" else "CANCELLED"
                journal.finish(runId, outcome)
            }
            val text = if (timeoutRequested.get()) TIMEOUT_MESSAGE else "Cancelled"
            BuildEvents.publish(BuildUiState(message = text, runId = currentRunId, phase = BuildPhase.CANCELLED))
            notifyStatus(text)
        } catch (required: BuildTargetSelectionRequired) {
            currentRunId?.let { journal.finish(it, "NEEDS_SELECTION") }
            BuildEvents.publish(BuildUiState(message = "Choose a build target", runId = currentRunId, phase = BuildPhase.NEEDS_SELECTION, targetChoices = required.candidates.map { it.taskPath }))
            notifyStatus("Choose build target")
        } catch (required: ArtifactSelectionRequired) {
            currentRunId?.let { journal.finish(it, "NEEDS_SELECTION") }
            BuildEvents.publish(BuildUiState(message = "Choose an APK artifact", runId = currentRunId, phase = BuildPhase.NEEDS_SELECTION, artifactChoices = required.artifacts))
            notifyStatus("Choose APK artifact")
        } catch (error: Throwable) {
            // Errors thrown after cancellation, such as from an interrupted read or a killed
            // process, are reported as cancellation rather than failure; isInterrupted reads the
            // flag without clearing it.
            val cancelled = commandExecutor.isCancellationRequested || Thread.currentThread().isInterrupted || timeoutRequested.get()
            if (cancelled) {
                val outcome = if (timeoutRequested.get()) "TIMEOUT" else "CANCELLED"
                currentRunId?.let { journal.finish(it, outcome) }
                val text = if (timeoutRequested.get()) TIMEOUT_MESSAGE else "Cancelled"
                BuildEvents.publish(BuildUiState(message = text, runId = currentRunId, phase = BuildPhase.CANCELLED))
                notifyStatus(text)
            } else {
                val message = error.message ?: error.javaClass.simpleName
                // Strips credential values from the message before it reaches the UI.
                val safeMessage = credentials?.redact(message) ?: message
                currentRunId?.let { journal.finish(it, "FAILED") }
                BuildEvents.publish(BuildUiState(message = "Failed: $safeMessage", runId = currentRunId, phase = BuildPhase.FAILED))
                notifyStatus("Build failed")
            }
        } finally {
            // A run that is still open at this point never reached an outcome.
            currentRunId?.let { runId ->
                if (journal.all().firstOrNull { it.runId == runId }?.terminal == false) journal.finish(runId, "INTERRUPTED")
            }
            currentRunId = null
            lastJournalPhase = null
            // A start that comes after running is cleared has a newer id, so it keeps the service
            // and its notification.
            val seenStartId = lastStartId
            // Cleared before stopSelfResult, so a start arriving after this point can begin a new
            // build and gets a newer id.
            running.set(false)
            // stopSelfResult is true only if seenStartId is still the latest start; for example,
            // with a build started as id 3 and a start with id 5 arriving after the read,
            // stopSelfResult(3) is false and the notification stays.
            if (stopSelfResult(seenStartId)) stopForeground(STOP_FOREGROUND_REMOVE)
            timeoutRequested.set(false)
        }
    }

    /**
     * Does nothing when idle; otherwise it only signals, and the worker's catch blocks publish the
     * final Cancelled state.
     */
    private fun requestCancellation() {
        if (!running.get()) return
        commandExecutor.cancelActive()
        buildThread?.interrupt()
        BuildEvents.publish(BuildUiState(message = "Cancelling build", busy = true, runId = currentRunId, phase = lastJournalPhase))
        notifyStatus("Cancelling build")
    }

    /**
     * Checks both the executor's flag and the thread's interrupt status, since cancellation sets
     * one and interrupt sets the other.
     */
    private fun throwIfCancelled() {
        if (commandExecutor.isCancellationRequested || Thread.currentThread().isInterrupted) throw BuildCancelledException()
    }

    /**
     * Reads and parses the bundled index asset on each call.
     */
    private fun runtimeIndex(): RuntimePackageIndex = RuntimePackageIndex.parse(
        assets.open("runtime-index.json").bufferedReader().use { it.readText() },
    )

    /**
     * A new phase is written to the journal only once per change; the UI phase falls back to the
     * last journal phase when the message maps to none.
     */
    private fun publish(message: String, busy: Boolean) {
        if (message == lastStatus) return
        lastStatus = message
        BuildPhaseMapper.phaseOf(message)?.takeIf { it != lastJournalPhase }?.let { phase ->
            currentRunId?.let { journal.stage(it, phase) }
            lastJournalPhase = phase
        }
        BuildEvents.publish(BuildUiState(message = message, busy = busy, runId = currentRunId, phase = BuildPhaseMapper.phaseOf(message) ?: lastJournalPhase, measuredProgressPercent = BuildPhaseMapper.progressPercent(message)))
        notifyStatus(message)
    }

    private fun runtimeMessage(state: RuntimeInstallState): String = when (state) {
        is RuntimeInstallState.Downloading -> {
            // Integer percent: 512 of 2048 bytes gives 25; a total of zero or less gives -1, and
            // the percent is left out of the text.
            val percent = if (state.totalBytes > 0) state.downloaded * 100 / state.totalBytes else -1L
            if (percent >= 0) "Preparing tools ${state.index}/${state.total}: ${state.id} $percent%"
            else "Preparing tools ${state.index}/${state.total}: ${state.id}"
        }
        is RuntimeInstallState.Extracting -> "Installing ${state.id}"
        is RuntimeInstallState.Installed -> "Installed ${state.id}"
        RuntimeInstallState.Ready -> "Build tools ready"
    }

    /**
     * Gradle output lines are cut to their last 180 characters.
     */
    private fun buildMessage(state: BuildState): String = when (state) {
        BuildState.Idle -> "Ready"
        BuildState.Cloning -> "Cloning repository"
        BuildState.Preparing -> "Preparing project"
        BuildState.Building -> "Building APK"
        BuildState.FindingApk -> "Finding APK"
        is BuildState.Output -> state.line.takeLast(180)
        is BuildState.Success -> "APK ready: ${state.apk.name}"
        is BuildState.Failed -> "Failed: ${state.message}"
        BuildState.Cancelled -> "Cancelled"
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification instead of adding another.
     */
    private fun notifyStatus(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    /**
     * The same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent that opens
     * MainActivity; FLAG_IMMUTABLE is required on API 31 and later.
     */
    private fun notification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("synevan")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Called from onCreate so the channel exists before the first notification is built with
     * CHANNEL_ID.
     */
    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "APK builds", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * The EXTRA keys must match what onStartCommand reads, and ACTION_CANCEL routes a start intent
     * to requestCancellation.
     */
    companion object {
        const val EXTRA_URL = "git_url"
        const val EXTRA_REF = "git_ref"
        const val EXTRA_TASK = "gradle_task"
        const val EXTRA_SOURCE_ID = "source_identity"
        const val ACTION_CANCEL = "dev.synevan.action.CANCEL_BUILD"
        private const val CHANNEL_ID = "synevan_build"
        private const val NOTIFICATION_ID = 2001
        private const val TIMEOUT_MESSAGE = "Stopped: Android background time limit reached"
    }
}
