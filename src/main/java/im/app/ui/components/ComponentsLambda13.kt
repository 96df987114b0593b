/*
 * Holds the arguments for one of two button-like composables and replays that call on invoke. The
 * constructor used fixes `$r8$classId`: the String-then-callback form picks
 * `SecondaryButton_hGBTI10`, and the String-then-Boolean form picks
 * `SizeKt.AssistantChip_hGBTI10`. Both forms store into the same fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

import im.app.ui.assistant.AssistantChip

class ComponentsLambda13 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: String
    @JvmField val `f$1`: Function0<Unit>
    @JvmField val `f$2`: Modifier
    @JvmField val `f$3`: Float
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: Int
    @JvmField val `f$6`: Int

    /**
     * Mode 0. The two constructors take the same types in a different order, so the argument order
     * at the call site alone decides which composable is replayed.
     */
    constructor(str: String, function0: Function0<Unit>, modifier: Modifier, f: Float, z: Boolean, i: Int, i2: Int) {
        this.`$r8$classId` = 0
        this.`f$0` = str
        this.`f$1` = function0
        this.`f$2` = modifier
        this.`f$3` = f
        this.`f$4` = z
        this.`f$5` = i
        this.`f$6` = i2
    }

    constructor(str: String, z: Boolean, modifier: Modifier, f: Float, function0: Function0<Unit>, i: Int, i2: Int) {
        this.`$r8$classId` = 1
        this.`f$0` = str
        this.`f$4` = z
        this.`f$2` = modifier
        this.`f$3` = f
        this.`f$1` = function0
        this.`f$5` = i
        this.`f$6` = i2
    }

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        when (`$r8$classId`) {
            // Both branches receive an identical argument list, with `f$5` bit 0 set (4 becomes 5)
            // and `f$6` unchanged. Any mode other than 0 goes to the chip.
            0 -> (@androidx.compose.runtime.Composable { SecondaryButton(`f$0`, `f$1`, `f$2`, Dp(`f$3`), `f$4`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$5` or 1))
            else -> (@androidx.compose.runtime.Composable { AssistantChip(`f$0`, `f$4`, `f$1`, `f$2`, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$5` or 1))
        }
        return Unit
    }
}
