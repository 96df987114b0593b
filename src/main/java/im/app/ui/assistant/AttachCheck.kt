/*
 * Checks the remaining attachment room before opening a picker. For images it puts a
 * MediaPickRequest sized by imageRoom into state, and for files it sets state to true.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.app.ui.media.MediaPickRequest

class AttachCheck(private val model: AssistantViewModel, private val state: MutableState<Any?>, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // With no room left, a toast is shown and state is left unchanged.
            0 -> { if (model.imageRoom() <= 0) { Toasts.show("一次最多 4 张图片") } else { state.value = MediaPickRequest(model.imageRoom(), confirm = "完成") } }
            else -> { if (model.fileRoom() <= 0) { Toasts.show("一次最多 4 个文件") } else { state.value = true } }
        }
    }
}
