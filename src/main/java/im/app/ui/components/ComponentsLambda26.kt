/*
 * Replays `ComponentsKt.EmptyState` with eight captured arguments against the Composer passed to
 * invoke: an Int first, then Strings, two callbacks and a Modifier.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class ComponentsLambda26(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<Unit>,
    @JvmField val `f$5`: Modifier,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: Function0<Unit>,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composerImpl = composer as ComposerImpl
        // The four Strings and two callbacks share types, so their positions must follow the
        // constructor order. `f$8` is passed with bit 0 set and `f$9` unchanged.
        (@androidx.compose.runtime.Composable { EmptyState(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composerImpl, updateChangedFlags(`f$8` or 1))
        return Unit
    }
}
