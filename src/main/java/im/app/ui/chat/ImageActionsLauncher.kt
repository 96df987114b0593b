/*
 * Starts one image-action coroutine in the captured scope when invoked. classId 0 resolves a video
 * for forwarding and any other value a picture; each job is given the image, session and shared
 * forwarding state.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.Message
import im.core.presentation.ViewerImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches one of the image actions' coroutines in [scope], chosen by [classId]. */
@Suppress("FunctionName")
internal class ImageActionsLauncher(
    private val scope: CoroutineScope,
    private val image: ViewerImage,
    private val session: AccountSession,
    private val state: MutableState<Message?>,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // launch returns at once; the job runs in scope and is not kept here.
            0 -> scope.launch { resolveForwardMessage(image, session, state) }
            else -> scope.launch { ForwardImageAction(image, session, state).run() }
        }
    }
}
