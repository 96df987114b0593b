/*
 * Consumes a picker result, resets the picker state, and uploads only as many items as the
 * remaining room allows.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import im.app.ui.components.Toasts
import im.app.ui.media.FilePickResult
import im.app.ui.media.MediaPickResult
import im.core.presentation.AssistantUi
import kotlinx.coroutines.launch
import java.util.UUID

class AttachResult(private val state: MutableState<Any?>, private val model: AssistantViewModel, private val classId: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // Files also take at most fileRoom() items. An item with a message is checked by
        // AssistantUi.tooLarge and skipped with a toast when that returns text. Otherwise it gets
        // a draft with a random id, and uploadChatFile runs in a coroutine. A System result
        // uploads only while fileRoom() is above zero.
        when (classId) {
            // State is reset even for a null result. Negative room is clamped to zero, so with
            // room 2 and 5 picks only 2 are uploaded.
            0 -> { val media = p1 as MediaPickResult?; state.value = null; if (media != null) { media.uris.take(model.imageRoom().coerceAtLeast(0)).forEach { model.upload(it, "image") } } }
            else -> { val file = p1 as FilePickResult?; state.value = false; if (file != null) { when (file) { is FilePickResult.Files -> { file.items.take(model.fileRoom().coerceAtLeast(0)).forEach { item -> val message = item.message; if (message != null) { val limit = AssistantUi.tooLarge(item.size, false); if (limit != null) { Toasts.show(limit); return@forEach }; val draftId = UUID.randomUUID().toString(); model.drafts.add(AttachmentDraft(draftId, "file", item.name, item.size)); model.viewModelScope.launch { model.uploadChatFile(message, item, draftId) } } else { model.upload(model.media.savedUri(item.path), "file") } } }; is FilePickResult.System -> { if (model.fileRoom() > 0) model.upload(file.uri, "file") } } } }
        }
        return Unit
    }
}
