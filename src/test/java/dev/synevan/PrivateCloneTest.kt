/*
 * Clones a private GitHub repository over the network twice: anonymously, where it must fail, and
 * after a real sign-in, where GitCredentialResolver's credentials let JGitCloner through. The
 * sign-in requests the authorize URL with redirects turned off and gives the redirect's Location
 * header to the coordinator as the callback.
 */
package dev.synevan

import dev.synevan.device.Device
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A private repository clones, with BuildOrchestrator's default cloner, only with the signed-in session's token. */
@RunWith(RobolectricTestRunner::class)
class PrivateCloneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://github.com/synevan-samples/private-app.git"

    @Test
    fun privateSampleClonesOnlyWithTheSessionToken() {
        Device.prepare(app)
        val sessions = GitHubSessionRepository(GitHubSessionStore.from(app), GitHubAuthClient()::refresh)
        // With no session, resolve gives null, so the clone is tried without credentials and fails
        // with the sign-in message.
        val refused = runCatching { JGitCloner().clone(url, Files.createTempDirectory("anon").toFile(), GitCredentialResolver(sessions).resolve(url)) }
        assertEquals("Repository requires authentication. Sign in with GitHub for private GitHub repositories.", refused.exceptionOrNull()?.message)

        // Signed in as a user does: the browser follows the authorize link back to the app.
        val login = GitHubLoginCoordinator(
            AndroidPendingGitHubAuthStore(app.getSharedPreferences("pending", 0)),
            exchange = GitHubAuthClient()::exchange,
            replaceSession = sessions::replaceSession,
        )
        val authorize = URL(login.beginAuthorization()).openConnection() as HttpURLConnection
        // Stops at the first redirect, so its Location, the app callback with code and state, can
        // be read.
        authorize.instanceFollowRedirects = false
        assertEquals(GitHubLoginResult.Success, login.consumeCallback(authorize.getHeaderField("Location")))

        val credentials = GitCredentialResolver(sessions).resolve(url)
        val tree = JGitCloner().clone(url, Files.createTempDirectory("signed-in").toFile(), credentials)
        // The private repository's files are present in the signed-in clone.
        assertTrue(File(tree, "app/build.gradle").isFile)
    }
}
