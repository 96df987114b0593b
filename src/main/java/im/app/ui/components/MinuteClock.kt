/*
 * A single app-wide ticker publishes the wall-clock time as a StateFlow. Its timer runs on the
 * main dispatcher and stops as soon as the last collector leaves.
 */
package im.app.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

object MinuteClock {

    /**
     * The current wall-clock time, emitted once on collection and then on every minute boundary;
     * the timer runs only while someone subscribes.
     */
    val ticks: StateFlow<Long> = flow {
        while (true) {
            val now = System.currentTimeMillis()
            emit(now)
            // The delay waits until the next minute boundary: at now = 125_000 it waits 55_000, so
            // the next emission comes at 180_000.
            delay(60_000 - now % 60_000)
        }
    }.stateIn(
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        SharingStarted.WhileSubscribed(),
        System.currentTimeMillis(),
    )
}
