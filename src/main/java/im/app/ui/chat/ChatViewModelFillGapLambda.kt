/*
 * Asks sync to fill the conversation's message gap from fromSeq, and posts a notice when that
 * fails. That seq is always removed from the loading set afterwards.
 */
package im.app.ui.chat

import im.core.model.ImLog
import im.core.sync.FillGapResult
import kotlinx.coroutines.flow.update

internal class ChatViewModelFillGapLambda(
    private val model: ChatViewModel,
    private val fromSeq: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val result = model.account.client.sync.fillGap(model.cid, fromSeq)
            // Only a Failed result is reported. Any other result posts nothing.
            if (result is FillGapResult.Failed) {
                val err = result.error
                ImLog.sink.log('W', "ChatViewModel", "fill gap failed", err)
                model.notice.value = "历史消息加载失败"
            }
        } finally {
            // The gap is no longer loading, whatever the outcome.
            model.gapLoading.update { it - fromSeq }
        }
    }
}
