/*
 * Provides the assistant's navigation composition local and a launcher that turns coroutine
 * failures into user-facing toasts.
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
 * Navigation entry to the assistant; the no-op default keeps composables usable without a provider.
 */
val LocalAssistantNav = compositionLocalOf { {} }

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
