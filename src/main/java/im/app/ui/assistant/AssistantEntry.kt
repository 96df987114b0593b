/*
 * Provides the assistant's navigation composition local, a launcher that turns coroutine
 * failures into user-facing toasts, and the page loader that turns a load into a Load state.
 */
package im.app.ui.assistant

import androidx.compose.runtime.compositionLocalOf
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Navigation entry to the assistant; without a provider it is null and cards open nothing.
 */
val LocalAssistantNav = compositionLocalOf<AssistantNav?> { null }

/**
 * Launch [block] and surface its failures as toasts instead of crashing the scope;
 * cancellation still propagates.
 */
internal fun CoroutineScope.launchCatching(block: suspend () -> Unit) {
    launch {
        try {
            block()
        } catch (e: CancellationException) {
            // This catch comes first so that cancellation is rethrown; otherwise the generic
            // Exception branch below would swallow it.
            throw e
        } catch (e: ApiException) {
            // API failures map their code to a specific message through AssistantUi.errorText.
            Toasts.show(AssistantUi.errorText(e.code))
        } catch (e: Exception) {
            // Any other failure gets the generic network message.
            Toasts.show("网络不可用，请稍后再试")
        }
    }
}

/**
 * Runs one page load: its result becomes [Load.Ready]. A failure becomes [Load.Offline]; code 20000
 * (assistant turned off) calls [onOff] and other API codes show their text, while cancellation
 * still propagates.
 */
internal suspend fun load(block: suspend () -> Any?, onOff: () -> Unit): Load = try {
    Load.Ready(block())
} catch (e: CancellationException) {
    throw e
} catch (e: ApiException) {
    if (e.code == 20000) onOff() else Toasts.show(AssistantUi.errorText(e.code))
    Load.Offline
} catch (e: Exception) {
    Load.Offline
}
