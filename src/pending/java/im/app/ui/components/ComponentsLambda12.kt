/*
 * Repeats a call to `ComponentsKt.Spinner_kbKKJSQ` with a captured Float and Long, using the
 * Composer given to invoke.
 */
package im.app.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class ComponentsLambda12(j: Long, i: Int, i2: Int, f: Float) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: Float = f
    @JvmField val `f$1`: Long = j
    @JvmField val `f$2`: Int = i
    @JvmField val `f$3`: Int = i2

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The constructor takes the Long first, but the call passes the Float `f$0` first. `f$2`
        // has bit 0 set, so 0 becomes 1.
        ComponentsKt.Spinner_kbKKJSQ(`f$0`, `f$1`, composerImpl, AnchoredGroupPath.updateChangedFlags(`f$2` or 1), `f$3`)
        return Unit
    }
}
