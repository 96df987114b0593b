/*
 * Replays `ComponentsKt.BulletLines_t6yy7ic` with a captured list, text style, two Long values and
 * a Modifier, using the Composer from invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

class ComponentsLambda27(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: TextStyle,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: Modifier,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The second invoke argument is ignored. `f$5` gets bit 0 set, so 2 becomes 3, and `f$6`
        // is passed as is.
        (@androidx.compose.runtime.Composable { BulletLines(`f$0`, `f$1`, Color(`f$2`.toULong()), Color(`f$3`.toULong()), `f$4`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$5` or 1))
        return Unit
    }
}
