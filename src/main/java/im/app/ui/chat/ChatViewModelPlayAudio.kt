/*
 * Resolves a signed URL for a voice message and toggles its playback, unless a newer play request
 * arrived in the meantime.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.protocol.AudioContent

internal suspend fun ChatViewModel.playAudio(content: AudioContent, req: Long, message: Message) {
    val url = media.signedUrl(content.url)
    // await 期间用户又点了别的语音（playRequest 已变）：丢弃本次结果，不播。
    if (req != playRequest) return
    player.toggle(message.localId, url)
}
