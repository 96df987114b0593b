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
        model.notice.value = model.stickerCall { model.account.stickers.add(src) }
    }
}
