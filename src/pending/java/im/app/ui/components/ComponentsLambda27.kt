/*
 * Replays `ComponentsKt.BulletLines_t6yy7ic` with a captured list, text style, two Long values and
 * a Modifier, using the Composer from invoke.
 */
package im.app.ui.components

import androidx.compose.runtime.AnchoredGroupPath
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
        ComponentsKt.BulletLines_t6yy7ic(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, composerImpl, AnchoredGroupPath.updateChangedFlags(`f$5` or 1), `f$6`)
        return Unit
    }
}
