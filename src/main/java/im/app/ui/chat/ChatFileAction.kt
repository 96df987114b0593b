/*
 * Two back-style actions over a pair of states, selected by kind. Kind 0 reads ChatUi.fileHelper
 * and either runs fallback or sets the second state to true. Other kinds discard pending files one
 * at a time and fall back only when none remain.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import java.io.File

class ChatFileAction(
    private val fallback: Function0<Unit>,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when(kind) {
            0 -> {
                if ((firstState.value as ChatUi).fileHelper) {
                    fallback.invoke()
                } else {
                    (secondState as MutableState<Any?>).value = true
                }
            }
            else -> {
                val firstFile = firstState.value as File?
                val secondFile = secondState.value as File?
                // Discard the pending file first; with none left, fall back.
                if (firstFile != null) {
                    firstFile.delete()
                    (firstState as MutableState<Any?>).value = null
                } else if (secondFile != null) {
                    secondFile.delete()
                    (secondState as MutableState<Any?>).value = null
                } else {
                    fallback.invoke()
                }
            }
        }
    }
}
