/*
 * Replays `ComponentsKt.Section` in mode 0 or `CharsKt.MeetingInvitePicker` in mode 1, depending
 * on the constructor used. Both constructors write into shared untyped fields that invoke casts
 * back per mode. `f$0`, `f$1`, `f$4` and `f$5` hold a Modifier, String, SectionStyle and
 * composable lambda in one mode, and an AccountSession, list, set and callback in the other.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier

import im.app.AccountSession

import kotlin.text.CharsKt

class ComponentsLambda28 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any
    @JvmField val `f$1`: Any
    @JvmField val `f$2`: Boolean
    @JvmField val `f$4`: Any
    @JvmField val `f$5`: Function<*>
    @JvmField val `f$6`: Int
    @JvmField val `f$7`: Int

    constructor(modifier: Modifier, str: String, z: Boolean, sectionStyle: SectionStyle, composableLambdaImpl: ComposableLambda, i: Int, i2: Int) {
        this.`$r8$classId` = 0
        this.`f$0` = modifier
        this.`f$1` = str
        this.`f$2` = z
        this.`f$4` = sectionStyle
        this.`f$5` = composableLambdaImpl
        this.`f$6` = i
        this.`f$7` = i2
    }

    /**
     * In mode 1, `f$6` holds the plain Int argument `i` and `f$7` holds the flags, the reverse of
     * mode 0.
     */
    constructor(accountSession: AccountSession, list: List<*>, set: Set<*>, i: Int, z: Boolean, function1: Function1<Any?, Unit>, i2: Int) {
        this.`$r8$classId` = 1
        this.`f$0` = accountSession
        this.`f$1` = list
        this.`f$4` = set
        this.`f$6` = i
        this.`f$2` = z
        this.`f$5` = function1
        this.`f$7` = i2
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        when (`$r8$classId`) {
            // In the Section branch, `f$6` with bit 0 set is the flags and `f$7` the trailing Int.
            // In the picker branch, `f$6` is an ordinary argument, `f$7` with bit 0 set is the
            // flags, and no trailing Int is passed.
            0 -> (@androidx.compose.runtime.Composable { Section(`f$0` as Modifier, `f$1` as String, `f$2`, `f$4` as SectionStyle, `f$5` as @Composable ColumnScope.() -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$6` or 1))
            else -> CharsKt.MeetingInvitePicker(`f$0` as AccountSession, `f$1` as List<*>, `f$4` as Set<*>, `f$6`, `f$2`, `f$5` as Function1<Any?, Unit>, composerImpl, updateChangedFlags(`f$7` or 1))
        }
        return Unit
    }
}
