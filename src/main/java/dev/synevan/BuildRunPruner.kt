package dev.synevan

import java.io.File
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

/**
 * Clears what one run leaves behind before the next one starts. Receipts, the run journal and
 * the stored artifacts under builds/ are never touched: history and installs read them later.
 */
class BuildRunPruner(private val paths: RuntimePaths) {
    /** The clone goes into a folder under projects that must not hold an earlier clone. */
    fun prepareForRun() {
        clear(paths.projects)
        clear(paths.temp)
    }

    /** Each run moves its clone into runs/<id>/source, so earlier runs are dropped whole. */
    fun prune() {
        clear(File(paths.builds, "runs"))
    }

    /**
     * Empties [dir] but keeps it. Path.deleteRecursively does not follow symbolic links, so a
     * link in a cloned repository can't reach files outside it.
     */
    @OptIn(ExperimentalPathApi::class)
    private fun clear(dir: File) {
        dir.listFiles()?.forEach { it.toPath().deleteRecursively() }
    }
}
