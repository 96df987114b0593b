/*
 * Runs one group-member call. On failure it shows a toast whose text depends on whether the
 * group's tenantKind is 3, and it always clears busy afterwards.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.app.ui.components.Toasts
import im.core.model.GroupInfo
import im.core.sync.GroupResult

private suspend fun runGroupMembers(
    block: suspend () -> GroupResult<*>,
    onSuccess: suspend () -> Unit,
    group: State<GroupInfo?>,
    busy: MutableState<Boolean>,
) {
    try {
        when (val result = block()) {
            is GroupResult.Success -> onSuccess()
            is GroupResult.Failed -> Toasts.show(groupError(result, group.value?.tenantKind == 3))
        }
    } finally {
        // This sits in finally, so busy also clears when block or onSuccess throws.
        busy.value = false
    }
}
