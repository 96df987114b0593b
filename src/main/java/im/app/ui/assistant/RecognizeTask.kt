/*
 * Turns a finished recording into a message: the bytes are read on the IO dispatcher, transcribed
 * by the account's dictate service, then sent through the view model or appended to its input.
 */
package im.app.ui.assistant

import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Reads back the recorded audio, has the server transcribe it, and either sends the
// transcript or places it in the input box.
//
// Every path, success and error alike, discards the recording file and clears the
// recognizing flag.
class RecognizeTask(private val model: AssistantViewModel, private val audio: File) {
	suspend fun run() {
		try {
			try {
				val bytes = withContext(Dispatchers.IO) { audio.readBytes() }
				// Empty files and files over 2 * 1024 * 1024 = 2,097,152 bytes are refused without
				// a request; this return still reaches the finally block.
				if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) {
					Toasts.show("识别失败，请稍后再试")
					return
				}
				val text = model.account.dictate.dictate(bytes).trim()
				if (text.isEmpty()) { Toasts.show("未识别到文字"); return }
				// Send directly only when nothing is sending, running or uploading; otherwise the
				// transcript is appended to the input box to be sent by hand.
				val busy = model.sending || model.running != null
					|| model.drafts.any { it.uploading }
				if (busy) {
					model.input = CardUi.append(model.input, text)
					model.voiceMode = false
					Toasts.show("已填入输入框")
				} else {
					model.send(text)
				}
			} catch (e: CancellationException) {
				// Rethrown so cancellation propagates rather than falling into the generic
				// Exception branch and showing a toast.
				throw e
			} catch (e: ApiException) {
				Toasts.show(when (e.code) {
					0 -> "网络不可用，请稍后再试"
					14003 -> "今天的语音输入次数已用完"
					14000 -> "语音输入暂不可用"
					1004 -> "操作太频繁，请稍后再试"
					else -> "识别失败，请稍后再试"
				})
			} catch (e: Exception) {
				ImLog.sink.log('W', "Assistant", "dictate failed", e)
				Toasts.show("网络不可用，请稍后再试")
			}
		} finally {
			// NonCancellable lets the delete finish in a cancelled coroutine, where a plain
			// withContext would throw and skip clearing recognizing.
			withContext(NonCancellable + Dispatchers.IO) { audio.delete() }
			model.recognizing = false
		}
	}
}
