/*
 * Prepares the URL and sets up the web view at the same time, then loads the URL into that view.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

/** Prepares the URL while the web view is set up, then loads it. */
suspend fun CoroutineScope.loadUrlIntoWeb(
    controller: ContainerController,
    web: MutableState<ContainerWebView?>,
    applicationContext: Context,
    scope: CoroutineScope,
) {
    // UNDISPATCHED runs prepareUrl in place up to its first suspension, before the view is looked
    // up or attached.
    val prepared = async(start = CoroutineStart.UNDISPATCHED) { prepareUrl(controller) }
    val view = web.value
        ?: webStep(web, controller) { controller.attach(applicationContext, scope, web) }
        ?: run {
            // With no view there is nothing to load into, so the preparation is cancelled.
            prepared.cancel()
            return
        }
    // A null URL leaves the view attached but loads nothing.
    val target = prepared.await() ?: return
    // Setup reads the app that prepareUrl has just loaded.
    webStep(web, controller) { GifDecoderExternalLambda0(view, 27).invoke() as ContainerWebView }?.load(target)
}
