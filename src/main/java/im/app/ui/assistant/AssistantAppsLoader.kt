/*
 * Loads the assistant's apps into a Load state. The state is Loading first, then Ready with the
 * blocks from GroupQr.blocks, or Offline on failure.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantAppList
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantUi
import im.core.presentation.GroupQr
import im.data.network.AssistantApi
import java.util.concurrent.CancellationException

internal class AssistantAppsLoader(
    private val state: MutableState<Load>,
    private val session: AccountSession,
    private val onOff: () -> Unit,
) {
    suspend fun load() {
        state.value = Load.Loading
        val loaded: Load
        try {
            loaded = Load.Ready(GroupQr.blocks(session.assistant.lock.http.get("/assistant/apps", AssistantAppList.serializer()).items))
        } catch (e: CancellationException) {
            // Rethrowing leaves the state at Loading instead of Offline.
            throw e
        } catch (e: ApiException) {
            // Code 20000 is handled by the onOff callback instead of a toast
            when (e.code) {
                20000 -> onOff()
                else -> Toasts.show(AssistantUi.errorText(e.code))
            }
            state.value = Load.Offline
            return
        } catch (e: Exception) {
            // Any failure other than ApiException or cancellation gets one fixed toast and then
            // Offline.
            Toasts.show("加载失败，请稍后再试")
            state.value = Load.Offline
            return
        }
        state.value = loaded
    }
}
