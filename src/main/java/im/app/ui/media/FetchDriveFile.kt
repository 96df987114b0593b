/*
 * Runs one drive download and turns its outcome into a single Fetch value. While bytes arrive,
 * each progress callback overwrites fetchState with Loading, and the final Ready or Failed then
 * replaces it. Cancellation passes through untouched, so a cancelled load leaves the last Loading
 * value in place.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.DriveUi
import im.core.protocol.FileContent
import java.util.concurrent.CancellationException

/**
 * Downloads a drive file through [driveFile] and publishes the outcome to [fetchState].
 * An [ApiException] shows the drive's own error hint; any other failure is logged.
 */
internal suspend fun fetchDriveFile(
    fetchState: MutableState<Fetch?>,
    account: AccountSession,
    files: MediaFiles,
    args: FilePreviewArgs,
    content: FileContent,
    name: String,
) {
    val result = try {
        Fetch.Ready(
            driveFile(account, files, args, name) { done, _ ->
                fetchState.value = Fetch.Loading(done = done, total = content.size)
            },
        )
    } catch (e: CancellationException) {
        // Rethrown so the coroutine really stops; otherwise the broad Exception catch below would
        // turn a cancellation into Failed.
        throw e
    } catch (e: ApiException) {
        Toasts.show(DriveUi.errorHint(e.code, ""))
        Fetch.Failed
    } catch (e: Exception) {
        ImLog.sink.log('W', "FilePreview", "drive download failed", e)
        Toasts.show("文件下载失败")
        Fetch.Failed
    }
    fetchState.value = result
}
