/*
 * Wraps one call to openWithOtherApp as a plain function object. A handler can then be passed
 * around as a class instance that holds every argument, instead of as a lambda.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.FileContent
import kotlinx.coroutines.CoroutineScope

/**
 * Callable reference to [openWithOtherApp] together with its captured arguments.
 */
internal class OpenWithOtherAppAction(
    private val scope: CoroutineScope,
    private val openingOther: MutableState<Boolean>,
    private val openWith: OpenWithState,
    private val files: MediaFiles,
    private val mime: String,
    private val name: String,
    private val args: FilePreviewArgs,
    private val account: AccountSession,
    private val content: FileContent,
    private val fetchState: MutableState<Fetch?>
) : () -> Unit {
    /**
     * Each call reuses the values fixed at construction; only the MutableState holders can carry
     * newer data in.
     */
    override fun invoke() = openWithOtherApp(scope, openingOther, openWith, files, mime, name, args, account, content, fetchState)
}
