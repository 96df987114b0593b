/*
 * Replays either `ComponentsKt.BusyMask` or `CalendarEventScreenKt.RsvpBar`, depending on which
 * constructor built it. `f$0` is typed Any because it holds a String in mode 0 and a callback in
 * mode 1, and invoke casts it back to match.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.ui.calendar.CalendarEventScreenKt

class ComponentsLambda22 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: Int
    @JvmField val `f$2`: Int
    @JvmField val `f$0`: Any

    /**
     * Mode 1. Here the first two Ints become plain arguments to `RsvpBar`, not flags.
     */
    constructor(i: Int, i2: Int, function1: Function1<Any?, Unit>, i3: Int) {
        this.`$r8$classId` = 1
        this.`f$1` = i
        this.`f$2` = i2
        this.`f$0` = function1
    }

    constructor(str: String, i: Int, i2: Int) {
        this.`$r8$classId` = 0
        this.`f$0` = str
        this.`f$1` = i
        this.`f$2` = i2
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val i = `$r8$classId`
        val composerImpl = composer as ComposerImpl
        when (i) {
            // Only this branch takes flags from `f$1` (bit 0 set) and passes `f$2` as the trailing
            // Int. `RsvpBar` always gets the constant flags value 1.
            0 -> (@androidx.compose.runtime.Composable { BusyMask(`f$0` as String) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$1` or 1))
            else -> CalendarEventScreenKt.RsvpBar(`f$1`, `f$2`, `f$0` as Function1<Any?, Unit>, composerImpl, updateChangedFlags(1))
        }
        return Unit
    }
}
