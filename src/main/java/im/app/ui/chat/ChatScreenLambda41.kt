/*
 * Dispatches on classId to one of four callbacks tied to a ChatViewModel: a disposable effect that
 * marks the conversation active, and handlers for media, file and sticker pick results. Each pick
 * handler first clears the model state that requested the pick and then passes the result to the
 * model's send or sticker methods. Image and file batches are launched through account.sendChain
 * keyed by model.cid, and the sticker import is launched on account.scope.
 */
package im.app.ui.chat

import androidx.compose.runtime.DisposableEffectScope
import im.app.ui.media.FilePickResult
import im.app.ui.media.MediaPickResult
import im.core.presentation.FileKind
import im.core.presentation.FileKinds
import im.core.presentation.ImageAttachment
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatScreenLambda41(
    val model: ChatViewModel,
    val classId: Int,
) : Function1<Any?, Any> {

    override fun invoke(it: Any?): Any {
        when (classId) {
            // Case 0 runs on entry to the effect and returns the onDispose result, so
            // accessChatViewModelOnClose runs when the effect leaves composition or restarts.
            0 -> return with(it as DisposableEffectScope) {
                model.account.client.sync.setActiveConversation(model.cid)
                model.account.onConversationOpened(model.cid)
                onDispose { model.setForeground(false) }
            }
            1 -> kotlin.run {
                val picked = it as MediaPickResult?
                model.mediaPick.value = null
                if (picked != null) {
                    val uris = picked.uris
                    // For a video pick only the first URI is sent as a file, and any other URIs
                    // are ignored.
                    if (picked.video) uris.firstOrNull()?.let { u -> model.sendFile(true, u) }
                    else {
                        val videos = picked.videos
                        if (uris.isNotEmpty()) {
                            // A seq of 0 means no reply; the quote is cleared here so it attaches
                            // to this batch only.
                            val replyQuote = model.quote.value?.seq ?: 0L
                            model.quote.value = null
                            // For example, 3 URIs with 1 of them in videos raise processingImages
                            // by 2, and sendImages gets the same count.
                            val addCount = uris.count { it !in videos }
                            model.processingImages.update { it + addCount }
                            model.account.sendChain.launch(model.cid, null) { model.sendImages(picked.original, uris, videos, addCount, replyQuote) }
                        }
                    }
                }
            }
            2 -> kotlin.run {
                val picked = it as FilePickResult?
                model.filePicking.value = false
                when (picked) {
                    null -> {}
                    is FilePickResult.Files -> if (picked.items.isNotEmpty()) {
                        val replyQuote = model.quote.value?.seq ?: 0L
                        // 第一个未附带消息的图片或视频文件会带上引用
                        val replySeq = if (replyQuote != 0L) picked.items.indexOfFirst {
                            it.message == null &&
                                (ImageAttachment.renders("file", it.mime, it.name) ||
                                    FileKinds.of(it.mime, it.name, false) == FileKind.VIDEO)
                        } else -1
                        // The quote is cleared only when some item will carry it, so it stays set
                        // otherwise.
                        if (replySeq >= 0) model.quote.value = null
                        model.account.sendChain.launch(model.cid, null) { model.sendPickedFiles(picked.items, replySeq, replyQuote) }
                    }
                    is FilePickResult.System -> model.sendFile(false, picked.uri)
                }
            }
            else -> kotlin.run {
                val picked = it as MediaPickResult?
                model.stickerPicking.value = false
                // Only the first picked URI becomes a sticker.
                picked?.uris?.firstOrNull()?.let { u -> model.account.scope.launch { model.addStickerFromAlbum(u) } }
            }
        }
        // Every case except 0 returns Unit.
        return Unit
    }
}
