/*
 * Replays `ComponentsKt.IconButton48_3MZ6nm0` with its five captured arguments against the
 * Composer passed to invoke, discarding the second invoke argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

class ComponentsLambda18(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Long,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<Unit>,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // `f$5` is passed with its lowest bit set, so 2 becomes 3. `f$6` passes unchanged.
        (@androidx.compose.runtime.Composable { IconButton48(`f$0`, Color(`f$1`.toULong()), Dp(`f$2`), `f$3`, `f$4`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$5` or 1))
        return Unit
    }
}
