/*
 * Reloads with load(true) only when the signal is set, calling consumeRefresh first.
 */
package im.app.ui.me.feedback

/** Consumes a pending refresh signal and reloads the list. */
internal fun FeedbackListViewModel.onRefreshSignal(refreshSignal: Boolean, consumeRefresh: () -> Unit) {
    if (refreshSignal) {
        consumeRefresh()
        load(true)
    }
}
