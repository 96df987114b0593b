/*
 * Captures the ten arguments of a `ComponentsKt.AskDialog` call plus two Int flag words. On invoke
 * it repeats that call with the Composer it receives; the second invoke argument is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambda

class ComponentsLambda20(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: Function0<Unit>,
    @JvmField val `f$4`: Function0<Unit>,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: ComposableLambda,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The order must match the constructor exactly, because the three Strings, two callbacks
        // and three Booleans share types and a swap would still compile. `f$10` gets bit 0 set.
        (@androidx.compose.runtime.Composable { AskDialog(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9` as @Composable () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$10` or 1))
        return Unit
    }
}
