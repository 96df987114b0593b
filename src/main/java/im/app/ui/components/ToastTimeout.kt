/*
 * After 2.4 seconds, nulls the shared toast state only if it still carries this id.
 */
package im.app.ui.components

import kotlinx.coroutines.delay

// Clears the toast after the timeout unless another toast has replaced it.
internal suspend fun toastTimeout(id: Long) {
    delay(2_400)
    val current = Toasts.state.value
    Toasts.state.compareAndSet(if (current == null || current.first != id) null else current, null)
}
