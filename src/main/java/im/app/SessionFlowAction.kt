/*
 * Each action casts the two untyped constructor arguments to the types that action needs. A caller
 * must pair the code with matching argument types, or invoke throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package im.app

import androidx.compose.animation.core.Animatable

import im.app.calendar.CalendarReminders
import im.core.model.CalendarEvent

/**
 * Runs one of three unrelated actions, chosen by [uselessAs]: rescheduling calendar
 * reminders, snapping an [Animatable] to a value, or invoking a callback when a flag is set.
 */
internal class SessionFlowAction(private val uselessAs: Int, private val lambda0: Any?, private val lambda1: Any?) {
    fun invoke() {
        when (uselessAs) {
            0 -> {
                val session = this@SessionFlowAction.lambda0 as AccountSession
                // The cast checks only that lambda1 is a List, not the element types, so a wrong
                // element type fails later, inside reschedule.
                val events = this@SessionFlowAction.lambda1 as List<CalendarEvent>
                CalendarReminders.reschedule(session.appContext, session.userId, events)
            }
            1 -> {
                val animatedValue = this@SessionFlowAction.lambda0 as Animatable<Any?, *>
                val target = this@SessionFlowAction.lambda1
                // The running animation is ended before the value is written. The target is
                // clamped to the Animatable's bounds, and that result becomes both the current and
                // the target value.
                animatedValue.endAnimation()
                val snapped = animatedValue.clampToBounds(target)
                animatedValue.internalState.value = snapped
                animatedValue.targetValue = snapped
            }
            else -> {
                val fired = this@SessionFlowAction.lambda0 as BooleanArray
                // An empty array throws here. With a false first element the callback is skipped.
                if (fired[0]) {
                    (this@SessionFlowAction.lambda1 as () -> Unit).invoke()
                }
            }
        }
    }
}
