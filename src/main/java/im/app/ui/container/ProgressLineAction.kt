/*
 * Returns a composable lambda that draws ProgressLine for classId 0 and FeedbackStatusTag for any
 * other id, both given value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.container

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.currentComposer
import im.app.ui.me.feedback.FeedbackStatusTag

/** Recomposes the progress line for classId 0 and the feedback status tag otherwise. */
fun ProgressLineAction(value: Int, classId: Int): @Composable () -> Unit = {
    when (classId) {
        0 -> ProgressLine(value)
        else -> FeedbackStatusTag(value, 0, currentComposer as ComposerImpl)
    }
}
