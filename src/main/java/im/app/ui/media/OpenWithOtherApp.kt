/*
 * Gets a local copy of the previewed file through fileNow, builds an open intent for it with
 * MediaFiles and passes that intent to OpenWithState.show along with the name and MIME type.
 * Expired or missing files each get their own toast. Any other error is logged and reported as a
 * download failure.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.protocol.FileContent
import im.core.sync.FileExpiredException

import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

/**
 * 用其他应用打开。
 *
 * 先取得本地文件（必要时下载），再交给系统其他应用打开；完成后在 finally 里复位 openingOther
 * （复位放 finally，保证异常/取消也不会卡住）。文件过期/已被删除时用 Toasts 提示。
 */
internal suspend fun openWithOtherApp(
    openWith: OpenWithState,
    media: MediaFiles,
    mime: String,
    name: String,
    args: FilePreviewArgs,
    account: AccountSession,
    fc: FileContent,
    fetch: MutableState<Fetch?>,
    openingOther: MutableState<Boolean>,
) {
    try {
        val localFile = fileNow(fetch, account, media, args, fc, name)
        val intent = media.openIntent(localFile, mime)
        openWith.show(intent, name, mime)
    }
    catch (e: CancellationException) {
        // Rethrown ahead of the broad Exception handler, so a cancelled coroutine stops quietly
        // instead of showing a download-failure toast.
        throw e
    }
    catch (e: FileExpiredException) { Toasts.show("文件已过期或已被清理") }
    catch (e: FileNotFoundException) { Toasts.show("文件已被删除或移动") }
    catch (e: Exception) {
        // Logged as a warning, since the toast below gives the user no detail.
        ImLog.sink.log('W', "FilePreview", "open with other app failed", e)
        Toasts.show("文件下载失败")
    }
    finally {
        openingOther.value = false
    }
}
