/*
 * Fetches a voice message's transcript, saves it on the local message row and turns any failure
 * into a user notice.
 */
package im.app.ui.chat

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.Message
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Voice → text. Requests a transcript for [m] and stores it on the local
 * message row. The message's busy flag in [transcribing] is cleared however
 * the request ends.
 */
internal suspend fun ChatViewModel.transcribeMessage(m: Message) {
    try {
        val text = account.transcribe.transcribe(cid, m.msgSeq)
        // Store the transcript on the local row and wait for the write to finish.
        account.scope.launch {
            account.db.messages.setTranscript(m.localId, text)
        }.join()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failure by the catch-all below.
        throw e
    } catch (e: ApiException) {
        // Any code not listed gets the generic failure notice, and code 0 shares the network
        // notice used for non-API exceptions.
        val msg = when (e.code) {
            0 -> "网络不可用，请稍后再试"
            14000 -> "语音转文字暂不可用"
            14001 -> "这条语音不能转文字"
            14003 -> "今天的转文字次数已用完"
            1004 -> "操作太频繁，请稍后再试"
            else -> "转换失败，请稍后再试"
        }
        notice.value = msg
    } catch (e: Exception) {
        ImLog.sink.log('W', "ChatViewModel", "transcribe failed", e)
        notice.value = "网络不可用，请稍后再试"
    } finally {
        transcribing.value -= m.localId
    }
}
