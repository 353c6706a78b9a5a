/*
 * Turns three string extras into a build request and starts the build service in the foreground
 * only when a repository URL is present. The activity then finishes in every case.
 */
package dev.synevan

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Starts [BuildService] with the repository, ref and task passed as intent extras.
 */
class CorpusRunnerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = BuildServiceRequest.fromIntentValues(
            intent.getStringExtra(EXTRA_REPO_URL),
            intent.getStringExtra(EXTRA_GIT_REF),
            intent.getStringExtra(EXTRA_TASK_PATH)
        )
        if (request.repoUrl.isNotBlank()) {
            val service = Intent(this, BuildService::class.java).putExtra(BuildService.EXTRA_URL, request.repoUrl)
            // The ref and task are forwarded only when non-null, so the service receives no extra
            // for them otherwise.
            request.gitRef?.let { service.putExtra(BuildService.EXTRA_REF, it) }
            request.taskPath?.let { service.putExtra(BuildService.EXTRA_TASK, it) }
            startForegroundService(service)
        }
        finish()
    }

    companion object {
        const val EXTRA_REPO_URL = "repoUrl"
        const val EXTRA_GIT_REF = "gitRef"
        const val EXTRA_TASK_PATH = "taskPath"
    }
}
