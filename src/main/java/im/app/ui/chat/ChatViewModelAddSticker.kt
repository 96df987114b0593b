/*
 * Adds a sticker from src via stickerCall and shows the returned value as the notice.
 */
package im.app.ui.chat

import im.core.presentation.Stickers

internal class ChatViewModelAddSticker(
    private val model: ChatViewModel,
    private val src: Stickers.Source,
) {
    suspend fun run() {
        model.notice.value = model.stickerCall {
            if (model.account.stickers.add(src.url, src.thumbUrl, src.width, src.height, src.size).added) "已添加" else "已经添加过了"
        }
    }
}
