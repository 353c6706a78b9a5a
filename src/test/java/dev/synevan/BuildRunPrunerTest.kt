/*
 * Checks the two cleanup steps of BuildRunPruner on a RuntimePaths tree under a temporary folder.
 * prepareForRun empties projects and temp but leaves earlier runs alone. prune then empties
 * builds/runs while keeping receipts, the run journal and artifacts.
 */
package dev.synevan

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BuildRunPrunerTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates the parent folders, then writes one byte so the result is a real file.
     */
    private fun file(parent: File, path: String) =
        File(parent, path).apply { parentFile.mkdirs(); writeText("x") }

    @Test
    fun prepareForRunAndPruneKeepWhatLaterStepsRead() {
        val paths = RuntimePaths.from(tmp.newFolder("files"))
        val outside = file(tmp.root, "outside/keep.txt")
        file(paths.projects, "1a2b3c/app/build.gradle")
        file(paths.temp, "fetchcontent-zlib.tar.gz")
        val oldRun = file(paths.builds, "runs/abc/source/settings.gradle")
        // A clone may hold a symbolic link to a folder outside it.
        Files.createSymbolicLink(File(oldRun.parentFile, "link").toPath(), outside.parentFile.toPath())
        val kept = listOf("receipts/run-1.json", "run-journal/run-1.json", "artifacts/1/app.apk")
            .map { file(paths.builds, it) }
        val pruner = BuildRunPruner(paths)

        // Runs before a build: clears checkouts and downloads but not the folders of earlier runs.
        pruner.prepareForRun()
        assertEquals(emptyList<String>(), paths.projects.list()!!.toList())
        assertEquals(emptyList<String>(), paths.temp.list()!!.toList())
        assertTrue(oldRun.isFile)

        pruner.prune()
        assertEquals(emptyList<String>(), File(paths.builds, "runs").list()!!.toList())
        // The link inside the old run is removed without following it, so the folder it points to
        // survives.
        assertTrue(outside.isFile)
        kept.forEach { assertTrue(it.path, it.isFile) }
    }
}
