/*
 * Runs a file action for a previewed file as a coroutine in the account session's scope. Variant 0
 * runs localSave and any other value runs cloudSave. Both actions get the same captured
 * session, files, arguments, name, MIME type, content and state.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.FileContent
import kotlinx.coroutines.launch

internal class FilePreviewLaunchLambda(
    private val session: AccountSession,
    private val files: MediaFiles,
    private val args: FilePreviewArgs,
    private val name: String,
    private val mime: String,
    private val content: FileContent,
    private val state: MutableState<Any?>,
    private val variant: Int
) : Function0<Unit> {
    /**
     * invoke returns once the coroutine is launched and does not wait for the action to finish.
     */
    override fun invoke() {
        // Each variant starts its own file task in the account's coroutine scope.
        when (variant) {
            0 -> session.scope.launch {
                localSave(session, files, args,
                    name, mime, content, state as MutableState<Fetch?>
                )
            }
            else -> session.scope.launch {
                cloudSave(session, files, args,
                    name, mime, content, state as MutableState<Fetch?>
                )
            }
        }
    }
}
