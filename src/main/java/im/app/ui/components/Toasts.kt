/*
 * Keeps the latest toast globally. show stamps the text with System.nanoTime, so repeating the
 * same message still gives collectors of current a new, unequal value.
 */
package im.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Toasts {
    // Most recent toast as (timestamp, text).
    internal val state = MutableStateFlow<Pair<Long, String>?>(null)
    val current: StateFlow<Pair<Long, String>?> = state

    val hosts = SnapshotStateList<Any>()

    fun show(text: String) { state.value = System.nanoTime() to text }
}
