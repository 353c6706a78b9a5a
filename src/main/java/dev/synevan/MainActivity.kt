package dev.synevan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The app's one screen, built in code: the build on screen, GitHub, a manual build, the curated
 * catalog and the history. Disk and network work runs on one background thread; its results come
 * back to the main thread.
 */
class MainActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val paths by lazy { RuntimePaths.from(filesDir) }
    private val sessions by lazy { GitHubSessionRepository(GitHubSessionStore.from(this), GitHubAuthClient()::refresh) }
    private val api = HttpGitHubApiTransport()
    private val repositories by lazy { GitHubRepositoryCatalog(sessions, api) }
    private val login by lazy {
        GitHubLoginCoordinator(
            AndroidPendingGitHubAuthStore(getSharedPreferences("github_pending_auth", MODE_PRIVATE)),
            exchange = GitHubAuthClient()::exchange,
            replaceSession = sessions::replaceSession,
        )
    }
    private val onBuild = { state: BuildUiState -> renderBuild(state) }
    private lateinit var pal: UiStyle.Palette
    private lateinit var icons: SourceIconPreviewRepository
    private var catalog = VerifiedCatalog.fromRepos(emptyList())
    private var home = SyneVanUiState.Home(account = null, verified = emptyList())
    private var gitHub: GitHubHomeState = GitHubHomeState.Loading
    private var runRequest: Pair<String, Intent?>? = null
    private lateinit var buildBox: LinearLayout
    private lateinit var gitHubBox: LinearLayout
    private lateinit var repoSearch: EditText
    private lateinit var repoBox: LinearLayout
    private lateinit var chips: LinearLayout
    private lateinit var catalogBox: LinearLayout
    private lateinit var historyBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pal = UiStyle.palette(UiStyle.isNight(resources))
        icons = SourceIconPreviewRepository(File(cacheDir, "source-icons"))
        buildBox = box(); gitHubBox = box(); repoBox = box(); chips = box(vertical = false); catalogBox = box(); historyBox = box()
        repoSearch = field("Search repositories") { loadGitHub(it) }
        val url = field("Repository URL")
        val ref = field("Ref (optional)")
        val page = box(
            true,
            buildBox,
            heading("GitHub"), gitHubBox, repoSearch, repoBox,
            heading("Build a repository"),
            card(url, ref, button("Build") {
                // BuildService starts nothing for a blank URL, and a foreground start it never
                // answers would stop the app.
                if (url.text.isNotBlank()) start(buildIntent(url.text.toString(), ref.text.toString(), "manual"))
            }),
            heading("Catalog"),
            field("Search") { home = home.copy(query = it); renderCatalog() },
            HorizontalScrollView(this).apply { addView(chips) }, catalogBox,
            heading("History"), historyBox,
        ).apply { val p = dp(16); setPadding(p, p, p, p) }
        setContentView(ScrollView(this).apply { setBackgroundColor(pal.background); addView(page) })
        repoSearch.visibility = View.GONE
        if (NotificationPermissionGate.needsRequest(Build.VERSION.SDK_INT, checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        loadCatalog()
        // A screen made again (rotation) keeps its intent; its callback was consumed already.
        if (savedInstanceState != null || !consumeCallback(intent)) loadGitHub()
        BuildEvents.addListener(onBuild)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeCallback(intent)
    }

    override fun onDestroy() {
        BuildEvents.removeListener(onBuild)
        icons.close()
        worker.shutdown()
        super.onDestroy()
    }

    private fun <T> bg(work: () -> T, done: (T) -> Unit) = worker.execute {
        val result = work()
        runOnUiThread { if (!isDestroyed) done(result) }
    }

    // Home: the bundled catalog at once, then merged with the remote copy.
    private fun loadCatalog() = worker.execute {
        val bundled = assets.open(CATALOG_ASSET).use(VerifiedCatalog::load)
        val sync = CatalogSyncRepository(bundled, File(filesDir, "catalog.json")) { fetchCatalog(it) }
        val offline = sync.loadOffline().catalog
        runOnUiThread { if (!isDestroyed) showCatalog(offline) }
        val live = sync.refresh().catalog
        runOnUiThread { if (!isDestroyed) showCatalog(live) }
    }

    private fun showCatalog(loaded: VerifiedCatalog) {
        catalog = loaded
        home = home.copy(verified = loaded.all())
        renderCatalog()
    }

    private fun renderCatalog() {
        chips.removeAllViews()
        catalog.traits().forEach { trait ->
            chips.addView(button(trait, primary = trait == home.activeTrait) {
                home = home.copy(activeTrait = if (trait == home.activeTrait) "" else trait)
                renderCatalog()
            })
        }
        catalogBox.removeAllViews()
        home.visible().forEach { repo ->
            val icon = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) } }
            icons.request(repo) { preview -> preview?.let { icon.setImageBitmap(it.bitmap) } }
            catalogBox.addView(card(
                box(false, icon, box(true, text(repo.displayName, bold = true), meta(repo.ownerSlashName))),
                text(repo.description), meta(repo.expectedLabel()),
                button("Build") { start(buildIntent(repo.url, repo.commit, "catalog:${repo.id}")) },
            ))
        }
    }

    // The build on screen, as BuildEvents publishes it.
    private fun renderBuild(s: BuildUiState) {
        buildBox.removeAllViews()
        if (!s.busy) loadHistory()
        if (s == BuildUiState()) return
        val repository = text("", bold = true)
        val card = card(repository)
        requestOf(s.runId) { request -> request?.getStringExtra(BuildService.EXTRA_URL)?.let { repository.text = BuildHistoryEntry.shortRepoName(it) } }
        s.phase?.let { card.addView(meta(BuildPhaseMapper.stepLabel(it))) }
        val failure = if (s.phase == BuildPhase.FAILED) BuildFailureUi.message(FailureClassifier().classify(s.message).kind) else null
        if (failure == null) card.addView(text(s.message))
        s.measuredProgressPercent?.let { card.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { progress = it }) }
        if (s.busy) card.addView(button("Cancel", primary = false) {
            startService(Intent(this, BuildService::class.java).setAction(BuildService.ACTION_CANCEL))
        })
        s.targetChoices.forEach { task ->
            card.addView(button(task) { requestOf(s.runId) { it?.let { request -> start(Intent(request).putExtra(BuildService.EXTRA_TASK, task)) } } })
        }
        s.artifactChoices.forEach { artifact ->
            card.addView(button(artifact.file.name) {
                val runId = s.runId ?: return@button
                bg({ runCatching { BuildArtifactSelection(paths).select(runId, artifact.file) } }) { chosen ->
                    chosen.onSuccess { BuildEvents.publish(BuildUiState(message = "APK ready: ${it.name}", runId = runId, phase = BuildPhase.DONE, apk = it)) }
                        .onFailure { toast(it.message) }
                }
            })
        }
        s.apk?.let { apk ->
            val label = text(apk.name, bold = true)
            val summary = meta("")
            bg({ ApkInfoReader.read(packageManager, apk) }) { info -> info?.let { label.text = it.label; summary.text = it.summary() } }
            card.addView(label); card.addView(summary)
            card.addView(box(false, button("Install") { ApkInstaller.install(this, apk) }, button("Share", primary = false) { ApkInstaller.share(this, apk) }))
        }
        failure?.let { f ->
            card.addView(text(f.title, bold = true)); card.addView(text(f.nextStep))
            card.addView(box(
                false,
                if (f.retryable) button("Retry") { requestOf(s.runId) { it?.let(::start) } } else null,
                button("Details", primary = false) {
                    AlertDialog.Builder(this).setTitle(f.title).setMessage(s.message).setPositiveButton(android.R.string.ok, null).show()
                },
            ))
        }
        buildBox.addView(card)
    }

    private fun buildIntent(url: String, ref: String?, sourceIdentity: String): Intent =
        Intent(this, BuildService::class.java)
            .putExtra(BuildService.EXTRA_URL, url)
            .putExtra(BuildService.EXTRA_REF, ref)
            .putExtra(BuildService.EXTRA_SOURCE_ID, sourceIdentity)

    /**
     * The request of the run on screen: the screen's own where it matches the run's journal record,
     * else the one that record holds (a run that CorpusRunnerActivity or an earlier screen started).
     */
    private fun requestOf(runId: String?, done: (Intent?) -> Unit) {
        if (runId == null) return done(lastRequest)
        runRequest?.takeIf { it.first == runId }?.let { return done(it.second) }
        bg({ BuildRunJournal(File(paths.builds, "run-journal")).get(runId) }) { record ->
            val own = lastRequest?.takeIf {
                val mine = BuildServiceRequest.fromIntentValues(it.getStringExtra(BuildService.EXTRA_URL), it.getStringExtra(BuildService.EXTRA_REF), it.getStringExtra(BuildService.EXTRA_TASK))
                record == null || (mine.repoUrl == record.repository && mine.gitRef == record.requestedRef && mine.taskPath == record.selectedTask)
            }
            val request = own ?: record?.let { buildIntent(it.repository, it.requestedRef, "manual").putExtra(BuildService.EXTRA_TASK, it.selectedTask) }
            runRequest = runId to request
            done(request)
        }
    }

    private fun start(request: Intent) {
        lastRequest = request
        startForegroundService(request)
    }

    private fun loadHistory() = bg({ BuildHistory.read(File(paths.builds, "receipts")) }) { entries ->
        historyBox.removeAllViews()
        entries.forEach { e ->
            val facts = listOfNotNull(e.result, e.failureKind, BuildHistoryEntry.formatDuration(e.durationMs), e.verifiedSchemes.joinToString().ifEmpty { null })
            val saved = e.artifactPath?.takeIf { e.result == "PASS" }
            historyBox.addView(card(
                text("${e.shortName} · ${e.shortCommit}", bold = true), meta(facts.joinToString(" · ")),
                e.runId?.let { runId -> saved?.let { path -> button("Install") { installSaved(runId, File(path)) } } },
            ))
        }
    }

    private fun installSaved(runId: String, apk: File) = bg({ runCatching { SavedArtifactVerifier(paths.builds).verify(runId, apk) } }) { checked ->
        checked.onSuccess { ApkInstaller.install(this, it) }.onFailure { toast(it.message) }
    }

    // GitHub: the session, the account and its repositories.
    private fun loadGitHub(query: String = "") = bg({ gitHubState(query) }) { gitHub = it; renderGitHub() }

    private fun gitHubState(query: String): GitHubHomeState {
        var signedIn = false
        return runCatching {
            signedIn = sessions.currentSession() != null
            if (!signedIn) return GitHubHomeState.SignedOut
            // The list goes first: its first call refreshes an expiring token.
            val found = repositories.list(query)
            val account = sessions.withValidAccessToken { token ->
                val user = api.get("https://api.github.com/user", mapOf("Accept" to "application/vnd.github+json", "Authorization" to "Bearer $token"))
                JSONObject(user.body).getString("login")
            }
            if (found.isEmpty() && query.isBlank()) GitHubHomeState.NeedsInstallation(account) else GitHubHomeState.Ready(account, found, null)
        }.getOrElse { GitHubHomeState.Error(it.message ?: it.javaClass.simpleName, signedIn && sessions.currentSession() != null) }
    }

    private fun consumeCallback(intent: Intent?): Boolean {
        val uri = intent?.data?.takeIf { it.path == "/auth/github/callback" } ?: return false
        bg({ login.consumeCallback(uri.toString()) }) { result ->
            if (result is GitHubLoginResult.Failure) {
                gitHub = GitHubHomeState.Error("Sign-in failed: ${result.code}", signedIn = false)
                renderGitHub()
            } else {
                loadGitHub()
            }
        }
        return true
    }

    private fun renderGitHub() {
        val s = gitHub
        gitHubBox.removeAllViews(); repoBox.removeAllViews()
        repoSearch.visibility = if (s is GitHubHomeState.Ready) View.VISIBLE else View.GONE
        val signIn = button("Sign in") { bg({ login.beginAuthorization() }) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
        val signOut = button("Sign out", primary = false) { bg({ sessions.logout() }) { gitHub = GitHubHomeState.SignedOut; renderGitHub() } }
        gitHubBox.addView(when (s) {
            GitHubHomeState.Loading -> card(meta("Loading…"))
            GitHubHomeState.SignedOut -> card(text("Sign in to build your own repositories."), signIn)
            is GitHubHomeState.NeedsInstallation -> card(text(s.account, bold = true), text("Install the GitHub app on a repository to list it here."), signOut)
            is GitHubHomeState.Error -> card(text(s.message), if (s.signedIn) signOut else signIn)
            is GitHubHomeState.Ready -> card(text(s.account, bold = true), signOut)
        })
        (s as? GitHubHomeState.Ready)?.repositories?.forEach { repo ->
            val badgeColor = if (repo.isPrivate) pal.privateBadge else pal.secondary
            val badge = text(UiStyle.badgeLabel(repo.isPrivate), size = 12f).apply {
                setTextColor(badgeColor); background = UiStyle.pill(pal, filled = false, color = badgeColor)
                setPadding(dp(8), dp(2), dp(8), dp(2))
            }
            repoBox.addView(card(
                box(false, text("${repo.owner}/${repo.name}", bold = true).apply { setPadding(0, 0, dp(8), 0) }, badge),
                button("Build") { repo.source().let { start(buildIntent(it.cloneUrl, it.defaultRef, "github:${repo.owner}/${repo.name}")) } },
            ))
        }
    }

    // Views, styled with UiStyle.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun box(vertical: Boolean = true, vararg views: View?) = LinearLayout(this).apply {
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        views.filterNotNull().forEach(::addView)
    }

    private fun card(vararg views: View?) = box(true, *views).apply {
        background = UiStyle.card(pal, dp(12).toFloat())
        setPadding(dp(12), dp(12), dp(12), dp(12))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(6), 0, dp(6)) }
    }

    private fun text(value: String, bold: Boolean = false, size: Float = 15f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(pal.ink)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun meta(value: String) = text(value, size = 13f).apply { UiStyle.metaText(this, pal) }

    private fun heading(value: String) = text(value, bold = true, size = 20f).apply { setPadding(0, dp(16), 0, dp(4)) }

    private fun button(label: String, primary: Boolean = true, onClick: () -> Unit) = Button(this).apply {
        text = label
        if (primary) UiStyle.primaryButton(this, pal) else UiStyle.secondaryButton(this, pal)
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(0, dp(4), dp(8), dp(4)) }
        setOnClickListener { onClick() }
    }

    private fun field(hint: String, onChange: ((String) -> Unit)? = null) = EditText(this).apply {
        this.hint = hint; setSingleLine(); setTextColor(pal.ink); setHintTextColor(pal.secondary)
        if (onChange != null) addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = onChange(s.toString())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun toast(message: String?) = Toast.makeText(this, message ?: "Failed", Toast.LENGTH_LONG).show()

    companion object {
        const val CATALOG_ASSET = "catalog.json"
        private const val CATALOG_URL = "https://synevan.dev/catalog.json"

        /** The request this screen last started, kept with the process like BuildEvents.latest, for Retry and a target choice. */
        private var lastRequest: Intent? = null

        /** The remote catalog, sent with the saved ETag so an unchanged copy comes back as 304. */
        fun fetchCatalog(etag: String?): CatalogHttpResult {
            val connection = URL(CATALOG_URL).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000; connection.readTimeout = 15_000
                etag?.let { connection.setRequestProperty("If-None-Match", it) }
                val status = connection.responseCode
                val body = if (status == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
                return CatalogHttpResult(status, body, connection.getHeaderField("ETag"))
            } finally {
                connection.disconnect()
            }
        }
    }
}
