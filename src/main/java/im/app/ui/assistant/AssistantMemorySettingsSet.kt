/*
 * Sends a settings update and reconciles the visible switches with the reply. Every reply updates
 * the confirmed values. on, auto and onChanged change only when mine still equals seq, so a newer
 * request made in the meantime keeps its own values. On failure the latest request reverts the
 * switches to the confirmed values. Code 20000 then calls onOff, and other errors show a toast.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantSettings
import im.data.network.AssistantApi
import java.util.concurrent.CancellationException

internal suspend fun memorySettingsSet(
    api: AssistantApi,
    newOn: Boolean?,
    newAuto: Boolean?,
    mine: Int,
    onChanged: (Boolean, Boolean) -> Unit,
    onOff: () -> Unit,
    confirmedOn: MutableState<Boolean>,
    confirmedAuto: MutableState<Boolean>,
    seq: MutableIntState,
    on: MutableState<Boolean>,
    auto: MutableState<Boolean>
) {
    try {
        // newOn or newAuto may be null; they go to updateSettings unchanged.
        val settings: AssistantSettings = api.updateSettings(newOn, newAuto)
        // Stored even for a stale request, so a later failure reverts to the newest reply rather
        // than an older one.
        confirmedOn.value = settings.memoryOn
        confirmedAuto.value = settings.autoMemory
        // Only the latest request may update the visible switches.
        if (mine == seq.intValue) {
            on.value = settings.memoryOn
            auto.value = settings.autoMemory
            onChanged(on.value, auto.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // For example, with requests 1 and 2 in flight and seq at 2, a failure of 1 leaves the
        // switches alone, while a failure of 2 returns them to the confirmed values.
        if (mine == seq.intValue) {
            on.value = confirmedOn.value
            auto.value = confirmedAuto.value
            onChanged(on.value, auto.value)
        }
        // The revert above has already run, whichever branch is taken here.
        if (e is ApiException && e.code == 20000) {
            onOff()
        } else {
            Toasts.show(
                if (e is ApiException) AssistantUi.errorText(e.code)
                else "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
            )
        }
    }
}
