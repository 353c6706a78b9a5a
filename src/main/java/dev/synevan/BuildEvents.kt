/*
 * Keeps the latest build UI state and passes each published state to the registered listeners on
 * the main thread.
 */
package dev.synevan

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object BuildEvents {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<(BuildUiState) -> Unit>()

    @Volatile
    var latest = BuildUiState()
        private set

    fun publish(state: BuildUiState) {
        latest = state
        main.post { listeners.forEach { it(state) } }
    }

    fun addListener(listener: (BuildUiState) -> Unit) {
        listeners.add(listener)
        // A new listener gets whatever state is latest when this posted task runs.
        main.post { listener(latest) }
    }

    fun removeListener(listener: (BuildUiState) -> Unit) {
        listeners.remove(listener)
    }
}
