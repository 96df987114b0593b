/*
 * Runs a suspend group operation, then calls onSuccess only on success while alive[0] is still
 * true, or shows errorText's message on failure.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.sync.GroupResult

internal suspend fun runGroupAction(
    busy: MutableState<Boolean>,
    alive: BooleanArray,
    block: suspend () -> GroupResult<*>,
    onSuccess: () -> Unit,
    errorText: (GroupResult.Failed) -> String?,
) {
    try {
        when (val r = block()) {
            is GroupResult.Success -> if (alive[0]) onSuccess.invoke()
            is GroupResult.Failed -> errorText(r)?.let { Toasts.show(it) }
        }
    } finally {
        // This runs even if block throws, so busy is always cleared.
        busy.value = false
    }
}
