/*
 * Switch callback for one meeting setting: it shows the new value at once, then asks the manager
 * to update the matching field.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingManager
import im.core.protocol.MeetingSettings

internal class SettingsSwitchCallback(
    private val manager: MeetingManager,
    private val state: MutableState<Boolean>,
    private val settings: MeetingSettings,
    private val kind: Int,
) : Function1<Boolean, Unit> {

    override fun invoke(b: Boolean) {
        state.value = b
        // 回调把开关恢复为当前设置中对应的值
        val onDone = SettingsValueCallback(
            settings,
            state,
            when (kind) {
                // Converts the switch kind to SettingsValueCallback's numbering, where 1 means
                // locked: switch 1 (allow unmute) becomes 2 and switch 2 (locked) becomes 1.
                0 -> 0
                1 -> 2
                else -> 1
            },
        )
        when (kind) {
            0 -> manager.updateSettings(muteOnJoin = b, onDone = onDone)
            1 -> manager.updateSettings(allowUnmuteSelf = b, onDone = onDone)
            else -> manager.updateSettings(locked = b, onDone = onDone)
        }
    }
}
