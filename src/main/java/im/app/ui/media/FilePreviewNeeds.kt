/*
 * The file preview's lookups at file level, for the pieces that take the screen's state as
 * arguments: the known-expiry check, the local copy, the cheapest copy of the file now, the
 * conversion's progress sink and the launched open-with action.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.media.savedFile
import im.core.protocol.FileContent
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drive files and files without a URL are never expired; else the client's record, then the message flag. */
internal suspend fun knownExpired(args: FilePreviewArgs, content: FileContent, session: AccountSession): Boolean {
    if (args.isDrive || content.url.isEmpty()) return false
    if (session.client.files.isExpired(content.url)) return true
    if (args.msgSeq <= 0L) return false
    val message = session.db.messages.bySeq(args.cid, args.msgSeq)
    return message != null && message.type == "file" && message.localFlags and 4 != 0
}

internal suspend fun localFile(args: FilePreviewArgs, files: MediaFiles, name: String, content: FileContent): File? =
    if (args.isLocal) files.savedFile(args.local, name)
    else withContext(Dispatchers.IO) { files.cachedFile(content.url, content.name) }

internal suspend fun fileNow(
    fetch: MutableState<Fetch?>,
    session: AccountSession,
    files: MediaFiles,
    args: FilePreviewArgs,
    content: FileContent,
    name: String,
): File {
    (fetch.value as? Fetch.Ready)?.file?.let { return it }
    if (args.isLocal) return localFile(args, files, name, content) ?: throw FileNotFoundException(args.local)
    File(args.localPath).takeIf { args.localPath.isNotEmpty() && it.isFile }?.let { return it }
    if (args.isDrive) return driveFile(session, files, args, name) { _, _ -> }
    return files.download(content.url, name, keep = true)
}

internal fun convertProgressListener(state: MutableState<Any?>): (Long, Long) -> Unit =
    { done, total -> state.value = Convert.Downloading(done, total) }

internal fun openWithOtherApp(
    scope: CoroutineScope,
    openingOther: MutableState<Boolean>,
    openWith: OpenWithState,
    files: MediaFiles,
    mime: String,
    name: String,
    args: FilePreviewArgs,
    account: AccountSession,
    content: FileContent,
    fetch: MutableState<Fetch?>,
) {
    if (openingOther.value) return
    openingOther.value = true
    scope.launch { openWithOtherApp(openWith, files, mime, name, args, account, content, fetch, openingOther) }
}
