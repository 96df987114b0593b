/*
 * Applies one fixed update to a shared state holder when invoked, chosen by kind: toggle a flag,
 * clear it, set a string or flag, or increment a counter.
 */
package im.app.ui.scan

import androidx.compose.runtime.MutableState

internal class QrLoginStateAction(
    private val state: MutableState<Any?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Kind 0 needs a Boolean in the state, and any kind outside 0–12 needs an Int; otherwise
        // the cast throws ClassCastException.
        when (kind) {
            0 -> state.value = !(state.value as Boolean)
            1 -> state.value = null
            2 -> state.value = null
            3 -> state.value = "delete"
            4 -> state.value = "call"
            5 -> state.value = null
            6 -> state.value = null
            7 -> state.value = null
            8 -> state.value = "more"
            9 -> state.value = "remark"
            10 -> state.value = false
            11 -> state.value = null
            12 -> state.value = true
            else -> state.value = (state.value as Int) + 1
        }
    }
}
