/*
 * Imports a sticker from the album uri via stickerCall, storing the result as the notice.
 */
package im.app.ui.chat

import im.app.uploadImageSticker
import android.net.Uri

internal class ChatViewModelAddStickerFromAlbum(
    private val model: ChatViewModel,
    private val uri: Uri,
) {
    suspend fun run() {
        model.notice.value = model.stickerCall { model.uploadImageSticker(uri) }
    }
}
