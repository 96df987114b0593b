/*
 * Downloads a message file by its url and stores the outcome in fetchState, with each progress
 * callback writing Loading against the size recorded in the content. Unlike the drive path, an
 * expired file ends quietly as Expired with no toast, and the caller's state has to explain it.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.protocol.FileContent
import im.core.sync.FileExpiredException
import java.util.concurrent.CancellationException

/**
 * Downloads the message's file from its url and publishes the outcome to [fetchState].
 * A [FileExpiredException] ends as [Fetch.Expired]; any other failure is logged and shown.
 */
internal suspend fun downloadFetch(
    files: MediaFiles,
    content: FileContent,
    name: String,
    fetchState: MutableState<Fetch?>,
) {
    val result = try {
        Fetch.Ready(files.download(
            content.url, name, keep = true,
            onProgress = { done, _ -> fetchState.value = Fetch.Loading(done = done, total = content.size) },
        ))
    } catch (e: CancellationException) {
        // Kept apart from Failed so that a cancelled download writes nothing.
        throw e
    } catch (e: FileExpiredException) {
        Fetch.Expired
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "download failed", e)
        Toasts.show("文件下载失败")
        Fetch.Failed
    }
    fetchState.value = result
}
