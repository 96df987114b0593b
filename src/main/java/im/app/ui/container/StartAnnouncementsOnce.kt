/*
 * Starts the container load, makes sure the announcement board's loop and emitter coroutines are
 * running, then asks the board for announcements.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Starts the app, starts the announcement board once and queues an announcement request. */
fun startAnnouncementsOnce(
    controller: ContainerController,
    starting: Array<Job?>,
    scope: CoroutineScope,
    web: MutableState<ContainerWebView?>,
    applicationContext: Context,
) {
    launchStart(
        applicationContext = applicationContext,
        web = web,
        controller = controller,
        scope = scope,
        starting = starting,
    )
    val board = controller.announcements
    // The started flag means loop and buildEmitter are launched once per board; later calls skip
    // straight to the request.
    if (!board.started) {
        board.started = true
        board.scope.launch { board.loop() }
        board.scope.launch { board.buildEmitter() }
    }
    // A request is queued on every call, including the first one.
    board.requests.trySend(Unit)
}
