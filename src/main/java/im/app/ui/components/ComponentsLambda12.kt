/*
 * Repeats a call to `ComponentsKt.Spinner_kbKKJSQ` with a captured Float and Long, using the
 * Composer given to invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.updateChangedFlags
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
        (@androidx.compose.runtime.Composable { Spinner(Dp(`f$0`), Color(`f$1`.toULong())) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$2` or 1))
        return Unit
    }
}
