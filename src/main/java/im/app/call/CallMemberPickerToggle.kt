/*
 * Click handler that toggles one uid in the shared selection, capped at maxCount.
 */
package im.app.call

import androidx.compose.runtime.MutableState

import im.app.ui.components.Toasts

internal class CallMemberPickerToggle(
    private val maxCount: Int,
    private val uid: Long,
    private val selected: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() = run {
        // With maxCount 3 and [1,2,3], tapping 2 gives [1,3]; tapping 4 keeps the list unchanged
        // and shows a toast.
        selected.value = when {
        uid in selected.value -> selected.value - uid
        selected.value.size >= maxCount -> {
            Toasts.show("通话最多 9 人")
            selected.value
        }
        else -> selected.value + uid
    }
    }
}
