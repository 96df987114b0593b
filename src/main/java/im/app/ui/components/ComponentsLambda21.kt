/*
 * Replays one of three composables that each take a String and a Modifier, chosen by the `classId`
 * constructor argument: 0 for `LoadingState`, 1 for `FieldLabel`, and anything else for
 * `StretchKt.InlineError`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/**
 * The two Ints come first and `classId` third, so passing them in field-declaration order would
 * swap the mode with a flag word.
 */
class ComponentsLambda21(i: Int, i2: Int, classId: Int, modifier: Modifier, str: String) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: String = str
    @JvmField val `f$1`: Modifier = modifier
    @JvmField val `f$2`: Int = i
    @JvmField val `f$3`: Int = i2

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val i = `$r8$classId`
        val composerImpl = composer as ComposerImpl
        when (i) {
            // Every branch passes `f$2` with bit 0 set and `f$3` unchanged.
            0 -> (@androidx.compose.runtime.Composable { LoadingState(`f$0`, `f$1`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$2` or 1))
            1 -> (@androidx.compose.runtime.Composable { FieldLabel(`f$0`, `f$1`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$2` or 1))
            else -> (@androidx.compose.runtime.Composable { InlineError(`f$0`, `f$1`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$2` or 1))
        }
        return Unit
    }
}
