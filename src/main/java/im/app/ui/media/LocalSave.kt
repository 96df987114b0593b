/*
 * Hands the file to the shared save routine with a deferred fileNow fetch, which save may call to
 * get the file.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.FileContent

internal suspend fun localSave(
    session: AccountSession,
    files: MediaFiles,
    args: FilePreviewArgs,
    name: String,
    mime: String,
    content: FileContent,
    state: MutableState<Fetch?>
) = save(session, files, args, name, mime, FileNowReference(args, session, files, name, content, state), "")
