/*
 * Binds fileNow to one file's arguments as a suspending, no-argument function, so callers such as
 * save can start the fetch whenever they need it.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.FileContent

internal class FileNowReference(
    private val args: FilePreviewArgs,
    private val account: AccountSession,
    private val media: MediaFiles,
    private val name: String,
    private val content: FileContent,
    private val fetch: MutableState<Fetch?>
) : suspend () -> java.io.File {
    override suspend fun invoke(): java.io.File {
        // The captured fields are passed in the order fileNow takes them, with the fetch state
        // first.
        return fileNow(fetch, account, media, args, content, name)
    }
}
