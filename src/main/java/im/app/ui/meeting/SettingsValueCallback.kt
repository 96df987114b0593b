/*
 * Resets a switch state from the settings snapshot held since construction: kind 0 reads
 * muteOnJoin, 1 reads locked, any other value reads allowUnmuteSelf.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.core.protocol.MeetingSettings

internal class SettingsValueCallback(
    private val settings: MeetingSettings,
    private val state: MutableState<Boolean>,
    private val kind: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> state.value = settings.muteOnJoin
            1 -> state.value = settings.locked
            else -> state.value = settings.allowUnmuteSelf
        }
    }
}
