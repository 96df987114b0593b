/*
 * Returns a composable lambda that draws ProgressLine for classId 0 and FeedbackStatusTag for any
 * other id, both given value.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable

/** Recomposes the progress line for classId 0 and the feedback status tag otherwise. */
fun ProgressLineAction(value: Int, classId: Int): @Composable () -> Unit = {
    when (classId) {
        0 -> ProgressLine(value)
        else -> FeedbackStatusTag(value)
    }
}
