/*
 * Restart lambda that recomposes MeetingIcon with the stored icon. It keeps the caller's changed
 * flags and ORs in force bit 1, so the call cannot skip.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Restart lambda for [MeetingIcon]. */
class MeetingScreensLambda4(val icon: Int, val changed: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        (::MeetingIcon as (Int, Composer, Int) -> Unit)(icon, composer, updateChangedFlags(changed or 1))
        return Unit
    }
}
