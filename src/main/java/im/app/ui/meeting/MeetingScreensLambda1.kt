/*
 * Restart lambda that re-runs one of four row composables after an invalidation. classId picks the
 * row, and the stored target, value and extra are cast back to that row's parameter types, so each
 * classId must be built with matching values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import im.app.ui.assistant.FileNameAndSize
import im.app.ui.assistant.TaskButton
import im.core.protocol.ServerMeeting
import im.data.network.FeedbackDto
import im.app.ui.me.feedback.FeedbackRow

/** Restart lambda shared by several row composables, selected by [classId]. */
class MeetingScreensLambda1(
    val target: Any?,
    val value: Long,
    val extra: Any?,
    changed: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        when (classId) {
            // updateChangedFlags(1) sets the force bit, so the row recomposes instead of skipping.
            // The second invoke argument is not read.
            0 -> (::HistoryRow as (ServerMeeting, Long, () -> Unit, Composer, Int) -> Unit)(target as ServerMeeting, value, extra as Function0<Unit>, composer, updateChangedFlags(1))
            1 -> (::FileNameAndSize as (String, Long, Modifier, Composer, Int) -> Unit)(target as String, value, extra as Modifier, composer, updateChangedFlags(1))
            // value holds the packed color bits, and toULong keeps all 64 of them, so Color
            // receives the original value unchanged.
            2 -> (::TaskButton as (String, Color, () -> Unit, Composer, Int) -> Unit)(target as String, Color(value.toULong()), extra as Function0<Unit>, composer, updateChangedFlags(7))
            else -> FeedbackRow(target as FeedbackDto, value, extra as Function0<Unit>, composer as androidx.compose.runtime.ComposerImpl, updateChangedFlags(1))
        }
        return Unit
    }
}
