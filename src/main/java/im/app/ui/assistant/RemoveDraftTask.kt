/*
 * Wraps a single call that hands the draft to the view model's release.
 */
package im.app.ui.assistant

// Releases a removed draft.
internal class RemoveDraftTask(private val model: AssistantViewModel, private val draft: AttachmentDraft) {
	suspend fun run() = model.release(draft)
}
