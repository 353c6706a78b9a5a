/*
 * Checks out a requested Git ref in an existing local repository on a daemon worker thread, while
 * the calling thread polls so that cancelActive from another thread can stop it. checkout submits
 * checkoutBlocking, waits in 200 ms steps and unwraps worker failures. The shared cancelled flag,
 * the current Future, the current transport and the HTTP connection factory let cancelActive abort
 * work that is in flight. checkoutBlocking first resolves the ref locally, then tries shallow
 * fetches into refs/synevan/pinned, then a full fetch of branches and tags, and finally checks out
 * the commit and syncs submodules.
 */
package dev.synevan

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.TransportConfigCallback
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.Transport
import org.eclipse.jgit.transport.TransportHttp
import org.eclipse.jgit.treewalk.TreeWalk

internal class GitReferenceCheckout(
    private val timeoutSeconds: Int = 60
) {
    /**
     * Shared by the caller and the worker; checkout clears it at the start of each run, and the
     * worker checks it after transport failures so that an aborted connection is reported as
     * BuildCancelledException rather than as a clone failure.
     */
    private val cancelled = AtomicBoolean(false)
    private val activeTransport = AtomicReference<Transport?>()
    private val activeFuture = AtomicReference<Future<*>?>()
    private val httpConnections = CancelableHttpConnectionFactory()

    /**
     * May run on any thread; the flag is set first so that transportCallback also closes any
     * transport opened after this call.
     */
    fun cancelActive() {
        cancelled.set(true)
        activeFuture.get()?.cancel(true)
        httpConnections.cancelAll()
        activeTransport.getAndSet(null)?.close()
    }

    fun checkout(repository: File, ref: String, credentials: GitHttpCredentials?) {
        cancelled.set(false)
        httpConnections.reset()
        // A new executor is made for each call, and its thread is a daemon so that a stuck fetch
        // cannot keep the JVM alive.
        val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "synevan-git-ref").apply { isDaemon = true }
        }
        val future = worker.submit(Callable { checkoutBlocking(repository, ref, credentials) })
        activeFuture.set(future)
        try {
            while (true) {
                try {
                    // Polling every 200 ms means a cancellation is noticed within about that time,
                    // even if the worker never reacts to the interrupt.
                    future.get(200, TimeUnit.MILLISECONDS)
                    return
                } catch (_: TimeoutException) {
                    if (cancelled.get()) throw BuildCancelledException()
                } catch (_: CancellationException) {
                    throw BuildCancelledException()
                } catch (_: InterruptedException) {
                    // If the waiting thread is interrupted, the worker is cancelled as well and
                    // the interrupt status is restored before the call returns as cancelled.
                    cancelActive()
                    Thread.currentThread().interrupt()
                    throw BuildCancelledException()
                } catch (failure: ExecutionException) {
                    // Rethrows the worker's own exception, such as the IllegalArgumentException
                    // from the blank-ref check, instead of the wrapper.
                    throw failure.cause ?: failure
                }
            }
        } finally {
            // compareAndSet clears only this call's future, leaving one set by a newer checkout in
            // place.
            activeFuture.compareAndSet(future, null)
            worker.shutdownNow()
            activeTransport.getAndSet(null)?.close()
            httpConnections.cancelAll()
        }
    }

    private fun checkoutBlocking(repository: File, ref: String, credentials: GitHttpCredentials?) {
        val requested = ref.trim()
        require(requested.isNotEmpty()) { "Git ref must not be blank" }
        Git.open(repository).use { git ->
            val credentialsProvider = credentials?.provider()
            var target = resolve(git, requested)
            if (target == null) {
                // any stops at the first spec whose fetch makes the ref resolvable; for "main",
                // refs/heads/main is tried before refs/tags/main.
                val fetched = fetchSpecs(requested).any { refSpec ->
                    val fetch = git.fetch()
                        .setRemote("origin")
                        .setDepth(1)
                        .setRefSpecs(RefSpec(refSpec))
                        .setTimeout(timeoutSeconds)
                        .setTransportConfigCallback(transportCallback())
                    credentialsProvider?.let { fetch.setCredentialsProvider(it) }
                    try {
                        fetch.call()
                        // Every fetch spec writes to refs/synevan/pinned, so that ref is checked
                        // first.
                        target = resolve(git, "refs/synevan/pinned") ?: resolve(git, requested)
                        target != null
                    } catch (failure: TransportException) {
                        if (cancelled.get()) throw BuildCancelledException()
                        // A transport failure that is not a cancellation moves on to the next
                        // spec; if every spec fails, the full fetch below runs.
                        false
                    }
                }
                if (!fetched) {
                    val fetch = git.fetch()
                        .setRemote("origin")
                        .setRefSpecs(
                            RefSpec("+refs/heads/*:refs/remotes/origin/*"),
                            RefSpec("+refs/tags/*:refs/tags/*")
                        )
                        .setTimeout(timeoutSeconds)
                        .setTransportConfigCallback(transportCallback())
                    // A shallow marker, whether left by an earlier depth-1 fetch or by a shallow
                    // clone, would hide older commits, so the full fetch unshallows the
                    // repository.
                    if (File(git.repository.directory, "shallow").isFile) fetch.setUnshallow(true)
                    credentialsProvider?.let { fetch.setCredentialsProvider(it) }
                    try {
                        fetch.call()
                    } catch (failure: TransportException) {
                        if (cancelled.get()) throw BuildCancelledException()
                        throw GitCloneFailure.explain(failure, hasCredentials = credentials != null)
                    }
                    target = resolve(git, requested)
                }
            }
            if (cancelled.get()) throw BuildCancelledException()
            val resolved = checkNotNull(target) { "Git ref not found: $requested" }
            // Checks out by the resolved object id rather than by the ref name, so HEAD points
            // directly at that commit.
            git.checkout().setName(resolved.name).call()
            syncSubmodules(git, repository, credentialsProvider)
        }
        if (cancelled.get()) throw BuildCancelledException()
    }

    /**
     * Each JGit command gets its own callback, which registers the transport it opens so that
     * cancelActive can close it.
     */
    private fun transportCallback() = TransportConfigCallback { transport ->
        activeTransport.set(transport)
        (transport as? TransportHttp)?.let {
            it.httpConnectionFactory = httpConnections
        }
        // Covers a cancellation that arrived before this transport was registered, which
        // cancelActive could not have closed.
        if (cancelled.get()) {
            httpConnections.cancelAll()
            transport.close()
        }
    }

    /**
     * Tries the bare name, then branch, remote-tracking and tag forms, and returns the first id
     * whose object is present locally; a ref that resolves to a missing object counts as not
     * found.
     */
    private fun resolve(git: Git, ref: String): ObjectId? =
        sequenceOf(
            ref,
            "refs/heads/$ref",
            "refs/remotes/origin/$ref",
            "refs/tags/$ref"
        ).mapNotNull { git.repository.resolve(it) }.firstOrNull(git.repository.objectDatabase::has)

    private fun fetchSpecs(ref: String): List<String> = when {
        // Exactly 40 hex characters is treated as a full commit id and fetched directly.
        ref.matches(Regex("[0-9a-fA-F]{40}")) -> listOf("+$ref:refs/synevan/pinned")
        ref.startsWith("refs/") -> listOf("+$ref:refs/synevan/pinned")
        else -> listOf(
            "+refs/heads/$ref:refs/synevan/pinned",
            "+refs/tags/$ref:refs/synevan/pinned"
        )
    }

    /**
     * With .gitmodules present, submodules are initialised and updated; without it, the HEAD tree
     * must contain no gitlink entries.
     */
    private fun syncSubmodules(git: Git, repository: File, credentialsProvider: CredentialsProvider?) {
        if (File(repository, ".gitmodules").isFile) {
            git.submoduleInit().call()
            val update = git.submoduleUpdate()
                .setTimeout(timeoutSeconds)
                .setTransportConfigCallback(transportCallback())
            credentialsProvider?.let { update.setCredentialsProvider(it) }
            try {
                update.call()
                return
            } catch (failure: TransportException) {
                if (cancelled.get()) throw BuildCancelledException()
                throw GitCloneFailure.explain(
                    failure,
                    hasCredentials = credentialsProvider != null
                )
            }
        }

        val gitlinks = gitlinkPaths(git)
        if (gitlinks.isNotEmpty()) {
            error("Repository contains Git submodule link(s) but no .gitmodules mapping: ${gitlinks.joinToString()}")
        }
    }

    private fun gitlinkPaths(git: Git): List<String> {
        // Without a HEAD tree there is nothing to scan, so no gitlinks are reported.
        val tree = git.repository.resolve("HEAD^{tree}") ?: return emptyList()
        return TreeWalk(git.repository).use { walk ->
            walk.addTree(tree)
            walk.isRecursive = true
            buildList {
                while (walk.next()) {
                    // Index 0 is the only tree added to this walk.
                    if (walk.getFileMode(0) == FileMode.GITLINK) add(walk.pathString)
                }
            }
        }
    }
}
