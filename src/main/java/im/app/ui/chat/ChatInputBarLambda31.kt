/*
 * Callback whose classId picks one action: clear the quote, post one of two toast messages, or
 * turn on sticker picking.
 */
package im.app.ui.chat

class ChatInputBarLambda31(val model: ChatViewModel, val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> model.quote.value = null
            1 -> ToastSink.setValue("说话时间太短")
            2 -> ToastSink.setValue("录音失败，请检查麦克风权限")
            else -> model.stickerPicking.value = true
        }
    }
}
