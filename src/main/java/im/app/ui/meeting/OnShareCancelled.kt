package im.app.ui.meeting

/**
 * Forwards the share cancellation to onCancel and does nothing else.
 */
fun onShareCancelled(onCancel: () -> Unit) {
    onCancel()
}
