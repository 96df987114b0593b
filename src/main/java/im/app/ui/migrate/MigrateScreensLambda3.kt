/*
 * Close handler for the migration flow. Kind 0 closes and leaves any running migration untouched.
 * Any other kind cancels the controller's work before closing.
 */
package im.app.ui.migrate

import im.app.migrate.MigrateController

class MigrateScreensLambda3(
    private val controller: MigrateController,
    private val onClose: () -> Unit,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Only reset to idle when no migration is running
                if (!controller.busy) {
                    // Writing Idle straight into the controller's state clears a finished or
                    // confirm state, so the next open starts from the beginning.
                    controller._state.value = MigrateController.State.Idle
                }
                onClose()
            }
            else -> {
                controller.cancel()
                onClose()
            }
        }
    }
}
