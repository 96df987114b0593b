/*
 * Puts the message behind a viewer video into the forwarding state, or shows a toast instead.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.Message
import im.core.presentation.ViewerImage

/** 解析要转发的消息：带 source 优先，否则按 localId 查库。 */
internal suspend fun resolveForwardMessage(
    video: ViewerImage,
    account: AccountSession,
    forwarding: MutableState<Message?>,
) {
    // If neither source nor the localId lookup yields a message, the toast is shown too.
    val message = video.source ?: account.db.messages.byLocalId(video.localId)
    // url 为空说明视频还没发送完，不能转发
    if (message != null && video.url.isNotEmpty()) forwarding.value = message
    else Toasts.show("视频还没发送完，稍后再转发")
}
