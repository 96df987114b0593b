/*
 * Tops a sticker and shows any non-null result as a notice.
 */
package im.app.ui.chat

internal suspend fun ChatViewModel.runTopSticker(stickerId: Long) {
    stickerCall { it.top(stickerId) }?.let { notice.setValue(it) }
}
