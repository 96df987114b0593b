@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
/*
 * Wraps a SelectableRow call as a two-argument function so it can be stored and run later. When
 * invoked with the current ComposerImpl, it renders the row with the captured selection flag,
 * enabled flag, click handler and content.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl

internal class ChatScreenLambda0(
    val selected: Boolean,
    val enabled: Boolean,
    val onClick: Function0<Unit>,
    val content: ComposableLambdaImpl,
    i: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Both classId branches make the same call. obj must be the ComposerImpl, obj2 is ignored,
        // and the result is always Unit.
        when (classId) {
            0 -> {
                (::SelectableRow as (Boolean, Boolean, () -> Unit, @Composable () -> Unit, Composer, Int) -> Unit)(
                    enabled,
                    selected,
                    onClick,
                    content as @Composable () -> Unit,
                    obj as ComposerImpl,
                    updateChangedFlags(3073))
                return Unit
            }
            else -> {
                (::SelectableRow as (Boolean, Boolean, () -> Unit, @Composable () -> Unit, Composer, Int) -> Unit)(
                    enabled,
                    selected,
                    onClick,
                    content as @Composable () -> Unit,
                    obj as ComposerImpl,
                    updateChangedFlags(3073))
                return Unit
            }
        }
    }
}
