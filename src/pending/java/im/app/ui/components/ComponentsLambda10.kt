/*
 * Re-runs `ComponentsKt.SecondaryAppBar_WH_ejsw` with the eight values captured at construction,
 * against whichever Composer is handed to invoke.
 */
package im.app.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl

class ComponentsLambda10(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Function0<Unit>,
    @JvmField val `f$2`: ComposableLambdaImpl,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: ComposableLambdaImpl,
    @JvmField val `f$6`: Int,
    @JvmField val `f$7`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The second invoke argument is ignored. `f$6` gets its lowest bit set before passing, so
        // 6 becomes 7, while `f$7` passes through unchanged.
        ComponentsKt.SecondaryAppBar_WH_ejsw(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composerImpl, AnchoredGroupPath.updateChangedFlags(`f$6` or 1), `f$7`)
        return Unit
    }
}
