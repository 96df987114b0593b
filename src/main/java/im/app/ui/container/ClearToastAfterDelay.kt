/*
 * Waits 2400 ms, then clears the toast; cancelling during the delay leaves it set.
 */
package im.app.ui.container

import kotlinx.coroutines.delay

/** Clears the toast after its visibility timeout. */
suspend fun clearToastAfterDelay(controller: ContainerController) {
    delay(2400)
    controller.toast = null
}
