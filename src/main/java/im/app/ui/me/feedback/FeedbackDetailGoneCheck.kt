/*
 * If the view model marks the feedback gone, this shows a toast and then invokes whatever callback
 * onGone currently holds.
 */
package im.app.ui.me.feedback

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts

/** The detail shows a "反馈不存在" toast and pops back (onGone) when the feedback is gone. */
fun FeedbackDetailViewModel.checkFeedbackGone(onGone: MutableState<() -> Unit>) {
    if (gone) {
        Toasts.show("反馈不存在")
        onGone.value()
    }
}
