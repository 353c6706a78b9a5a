/*
 * Lets callers trigger BuildRunPruner.prune through a plain no-argument function.
 */
package dev.synevan

internal class PruneFunction(private val pruner: BuildRunPruner) : () -> Unit {
    override fun invoke() {
        pruner.prune()
    }
}
