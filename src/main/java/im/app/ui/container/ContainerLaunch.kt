/*
 * Starting and leaving the container page: launchStart runs one load (prepare the entry URL while
 * the WebView is set up, then load it) as the job in slot 0 of starting; webStep runs one WebView
 * step and fails the page when the WebView cannot be had; goBack steps back in the page's history
 * or closes the container.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import im.core.model.ImLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Starts a load of the app; the job takes slot 0 of [starting]. */
fun launchStart(
    applicationContext: Context,
    web: MutableState<ContainerWebView?>,
    controller: ContainerController,
    scope: CoroutineScope,
    starting: Array<Job?>,
) {
    starting[0] = scope.launch { launchStartBody(controller, web, applicationContext, scope) }
}

/** Runs [step] on the WebView; a WebView that cannot be created or used fails the page (null). */
inline fun webStep(
    web: MutableState<ContainerWebView?>,
    controller: ContainerController,
    step: () -> ContainerWebView,
): ContainerWebView? = try {
    step()
} catch (e: RuntimeException) {
    ImLog.sink.log('W', "Container", "webview unavailable", e)
    web.value?.destroy()
    web.value = null
    controller.phase = Phase.Failed("WEB-INIT")
    null
}

/** Steps back in the page's history, or closes the container when there is none. */
fun goBack(controller: ContainerController, onClose: () -> Unit, web: MutableState<ContainerWebView?>) {
    val view = web.value
    if (controller.canGoBack && view != null && view.view.canGoBack()) view.view.goBack() else onClose()
}
