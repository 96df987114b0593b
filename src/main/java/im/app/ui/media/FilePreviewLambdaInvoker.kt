/*
 * Holds the arguments for a file action and builds the FilePreviewLaunchLambda only when invoked.
 * It then hands that lambda to wrapper, so the caller decides when, or whether, the coroutine
 * starts.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.FileContent

internal class FilePreviewLambdaInvoker(
    val wrapper: (FilePreviewLaunchLambda) -> Unit,
    val session: AccountSession,
    val files: MediaFiles,
    val args: FilePreviewArgs,
    val name: String,
    val mime: String,
    val content: FileContent,
    val state: MutableState<Any?>,
    val variant: Int
) : Function0<Unit> {
    override fun invoke() {
        val lambda = FilePreviewLaunchLambda(session, files, args, name, mime, content, state, variant)
        wrapper.invoke(lambda)
    }
}
