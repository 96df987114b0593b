/*
 * Calls onClose each time it runs while there is no current call.
 */
package im.app.call

/** Closes the screen once there is no current call. */
internal fun callScreenCloseEffect(current: CallManager.Ui?, onClose: () -> Unit) {
    if (current == null) onClose()
}
