/*
 * Picks where a file preview's content comes from and drives fetchState to a final Ready, Missing,
 * Failed or Expired value. Branches are tried in order: a local message, then a readable file at
 * localPath, then the drive, then the url checks, so a drive file never reaches the empty-url
 * test. Download branches start in scope and expose the job through jobState so it can be
 * cancelled from outside. They then suspend here until the job ends.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.core.protocol.FileContent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the preview content for a file message into [fetchState].
 *
 * A local message reads its own file. Otherwise an existing local path is used as is, a drive
 * file is downloaded from the drive, and any other file is downloaded over its `url` unless that
 * url is known to have expired. Running downloads are kept in [jobState] until they finish.
 */
internal suspend fun filePreviewLoad(
    scope: CoroutineScope,
    args: FilePreviewArgs,
    content: FileContent,
    files: MediaFiles,
    name: String,
    fetchState: MutableState<Fetch?>,
    account: AccountSession,
    jobState: MutableState<Job?>,
) {
    val onDisk = File(args.localPath)
    when {
        args.isLocal ->
            fetchState.value = localFile(args, files, name, content)
                ?.let { Fetch.Ready(it) } ?: Fetch.Missing
        args.localPath.isNotEmpty() && onDisk.isFile ->
            fetchState.value = Fetch.Ready(onDisk)
        args.isDrive -> {
            // Set before launching so the preview shows zero progress instead of an earlier value
            // until the first callback arrives.
            fetchState.value = Fetch.Loading(done = 0L, total = content.size)
            val job = scope.launch { fetchDriveFile(fetchState, account, files, args, content, name) }
            jobState.value = job
            job.join()
            // Cleared once join returns, whether the download succeeded, failed or was cancelled.
            jobState.value = null
        }
        // Without a url the upload hasn't finished yet.
        content.url.isEmpty() -> {
            fetchState.value = Fetch.Failed
            Toasts.show("文件还没有上传完成")
        }
        // An expired url can't be downloaded again; only a local copy can still be shown.
        knownExpired(args, content, account) ->
            fetchState.value = localFile(args, files, name, content)
                ?.let { Fetch.Ready(it) } ?: Fetch.Expired
        else -> {
            fetchState.value = Fetch.Loading(done = 0L, total = content.size)
            val job = scope.launch { downloadFetch(files, content, name, fetchState) }
            jobState.value = job
            job.join()
            jobState.value = null
        }
    }
}
