/*
 * Re-runs `ComponentsKt.SecondaryAppBar_WH_ejsw` with the eight values captured at construction,
 * against whichever Composer is handed to invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambda

class ComponentsLambda10(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Function0<Unit>,
    @JvmField val `f$2`: ComposableLambda,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: ComposableLambda,
    @JvmField val `f$6`: Int,
    @JvmField val `f$7`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The second invoke argument is ignored. `f$6` gets its lowest bit set before passing, so
        // 6 becomes 7, while `f$7` passes through unchanged.
        (@androidx.compose.runtime.Composable { SecondaryAppBar(`f$0`, `f$1`, `f$2` as @Composable () -> Unit, `f$3`, Dp(`f$4`), `f$5` as @Composable RowScope.() -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$6` or 1))
        return Unit
    }
}
