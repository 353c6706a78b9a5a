/*
 * Builds a local origin repository with JGit, clones it with JGitCloner over a file URI, and moves
 * the clone with GitReferenceCheckout to a tag and then to branches created on origin after the
 * clone. After each step, the file content shows which commit is checked out.
 */
package dev.synevan

import java.io.File
import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JGitClonerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun clonesLocalRepositoryAndChecksOutRefs() {
        val origin = tmp.newFolder("origin")
        val git = Git.init().setDirectory(origin).setInitialBranch("main").call()
        fun commit(text: String) {
            File(origin, "app.txt").writeText(text)
            git.add().addFilepattern("app.txt").call()
            git.commit().setMessage(text).setSign(false).call()
        }
        commit("one")
        git.tag().setName("v1.0").setSigned(false).call()
        commit("two")

        // A file URI with null credentials; the clone starts at origin's latest commit.
        val clone = JGitCloner().clone(origin.toURI().toString(), File(tmp.root, "projects/1"), null)
        assertEquals("two", File(clone, "app.txt").readText())

        val checkout = GitReferenceCheckout()
        checkout.checkout(clone, "v1.0", null)
        assertEquals("one", File(clone, "app.txt").readText())
        // A branch made after the clone is fetched from origin.
        git.checkout().setCreateBranch(true).setName("feature").call()
        commit("three")
        checkout.checkout(clone, "feature", null)
        assertEquals("three", File(clone, "app.txt").readText())
        // The ref pinned by that fetch is no answer for another new branch.
        git.checkout().setCreateBranch(true).setName("next").call()
        commit("four")
        git.close()
        // origin is closed, but checkout still fetches the new next branch from it on disk.
        checkout.checkout(clone, "next", null)
        assertEquals("four", File(clone, "app.txt").readText())
    }
}
