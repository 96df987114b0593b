/*
 * Tops a sticker and shows any non-null result as a notice.
 */
package im.app.ui.chat

internal suspend fun ChatViewModel.runTopSticker(stickerId: Long) {
    stickerCall { account.stickers.top(stickerId); null }?.let { notice.setValue(it) }
}
