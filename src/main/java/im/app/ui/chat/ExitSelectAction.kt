/*
 * Wraps the selection-exit call as a function object holding the two selection states it passes
 * on.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ExitSelectAction(
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        chatScreenExitSelect(selecting, selected)
    }
}
