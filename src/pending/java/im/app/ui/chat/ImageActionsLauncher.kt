/*
 * Starts one image-action coroutine in the captured scope when invoked. classId 0 launches
 * ImageActionsJob3 and any other value launches ImageActionsJob5; each job is given the image,
 * session and shared Boolean state.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.ViewerImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches one of the image actions' coroutines in [scope], chosen by [classId]. */
@Suppress("FunctionName")
internal class ImageActionsLauncher(
    private val scope: CoroutineScope,
    private val image: ViewerImage,
    private val session: AccountSession,
    private val state: MutableState<Boolean>,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // launch returns at once; the job runs in scope and is not kept here.
            0 -> scope.launch(block = ImageActionsJob3(image, session, state))
            else -> scope.launch(block = ImageActionsJob5(image, session, state))
        }
    }
}
