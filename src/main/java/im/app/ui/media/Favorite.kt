/*
 * Adds the current file message to the account's favorites. Every path except the early expired
 * return shows exactly one toast. That toast is Favorites.resultText on success,
 * Favorites.errorText with the code of an ApiException, or a generic network message after any
 * other error.
 */
package im.app.ui.media

import im.app.AccountSession
import im.app.ui.chat.conversationInfo
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.FavoriteInput
import im.core.model.ImLog
import im.core.presentation.Favorites

import java.util.concurrent.CancellationException

/**
 * 收藏这条文件消息。
 *
 * 文件已过期 → 只提示，不收藏；会话名为空时先查会话信息补上。
 */
internal suspend fun favorite(
    expired: suspend () -> Boolean,
    args: FilePreviewArgs,
    account: AccountSession,
) {
    val msg = try {
        if (expired()) {
            Toasts.show("文件已过期，无法收藏")
            return
        }
        var convName = args.convName
        if (convName.isEmpty()) {
            val info = conversationInfo(account, args.cid)
            convName = info?.name ?: ""
        }
        // A single item identified by conversation id and message sequence, with the last field
        // left null.
        val items = listOf(FavoriteInput(args.cid, args.msgSeq, convName, args.senderName, null))
        val r = account.favorites.add(items)
        Favorites.resultText(0, r)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation neither logs a failure nor shows a toast.
        throw e
    } catch (e: ApiException) {
        Favorites.errorText(e.code)
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "favorite failed", e)
        "网络不可用，请稍后再试"
    }
    Toasts.show(msg)
}
