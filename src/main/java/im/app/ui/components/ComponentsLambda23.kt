/*
 * Replays either `ComponentsKt.ActionSheet` or `CharsKt.KeyValue` with arguments captured by one
 * of two constructors. The untyped fields carry different types per mode: in mode 0 `f$0` is the
 * callback and `f$1` the list, while in mode 1 `f$0` is a String and `f$1` a composable lambda.
 * Each branch of invoke casts back to its own constructor's types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import im.app.call.KeyValue


class ComponentsLambda23 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$2`: String
    @JvmField val `f$0`: Any
    @JvmField val `f$3`: Boolean
    @JvmField val `f$1`: Any
    @JvmField val `f$4`: Int
    @JvmField val `f$5`: Int

    /**
     * Mode 1 stores the first String in `f$2` and the second in `f$0`, and `KeyValue` receives
     * them in that original order.
     */
    constructor(str: String, str2: String, z: Boolean, composableLambdaImpl: ComposableLambda, i: Int, i2: Int) {
        this.`$r8$classId` = 1
        this.`f$2` = str
        this.`f$0` = str2
        this.`f$3` = z
        this.`f$1` = composableLambdaImpl
        this.`f$4` = i
        this.`f$5` = i2
    }

    constructor(function0: Function0<Unit>, list: List<*>, str: String, z: Boolean, i: Int, i2: Int) {
        this.`$r8$classId` = 0
        this.`f$0` = function0
        this.`f$1` = list
        this.`f$2` = str
        this.`f$3` = z
        this.`f$4` = i
        this.`f$5` = i2
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        when (`$r8$classId`) {
            // If the mode and the field contents disagree, a cast here throws ClassCastException.
            // Both branches set bit 0 of `f$4`, so 8 becomes 9.
            0 -> (@androidx.compose.runtime.Composable { ActionSheet(`f$0` as Function0<Unit>, `f$1` as List<SheetAction>, `f$2`, `f$3`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$4` or 1))
            else -> (@androidx.compose.runtime.Composable { KeyValue(`f$2`, `f$0` as String, `f$3`, `f$1` as @Composable () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$4` or 1))
        }
        return Unit
    }
}
