/*
 * Watches the closing flag and, through collector branch 0, freezes the sheet bottom and drops
 * focus and the keyboard when closing becomes true.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusOwner
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ImBottomSheetWatcher(
    private val closing: MutableState<Boolean>,
    private val focus: FocusOwner,
    private val keyboard: SoftwareKeyboardController?,
    private val currentBottom: MutableState<Int>,
    private val frozenBottom: MutableState<Int?>,
) {
    suspend fun run() {
        val flow = snapshotFlow { closing.value }
        // collect keeps run suspended until its coroutine is cancelled.
        flow.collect(ImBottomSheetCollector(focus, keyboard, currentBottom, frozenBottom, 0))
    }
}
