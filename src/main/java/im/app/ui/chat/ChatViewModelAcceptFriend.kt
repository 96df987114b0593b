/*
 * Runs one of three actions by kind: 0 accepts the friend request and returns Unit, 1 deletes the
 * sticker with that id, and any other value calls stickers.top on it.
 */
package im.app.ui.chat

class ChatViewModelAcceptFriend(
    private val model: ChatViewModel,
    private val requestId: Long,
    private val kind: Int,
) {
    // Sticker actions yield no notice text for stickerCall.
    suspend fun run(): Any? =
        when (kind) {
            0 -> {
                model.account.acceptFriend(requestId)
                Unit
            }
            1 -> {
                model.account.stickers.delete(requestId)
                null
            }
            else -> {
                model.account.stickers.top(requestId)
                null
            }
        }
}
