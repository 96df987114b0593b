/*
 * Composes the host's meeting settings sheet: a title, a topic row that raises editTitle when
 * tapped, and three switches. Each switch reads a caller-owned MutableState and passes flips to
 * SettingsSwitchCallback. That callback updates the state at once, then calls
 * manager.updateSettings with a callback that resets the state from the settings object passed in
 * here.
 */
package im.app.ui.meeting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingManager.Ui
import im.app.ui.components.Divider
import im.app.ui.components.MenuRow
import im.app.ui.components.SwitchRow
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.protocol.MeetingSettings

/**
 * 会议设置：会议主题 + 会议控制开关（入会时静音 / 允许成员自行解除静音 / 锁定会议）。
 */
internal class MeetingSettingsSheetContent(
    private val ui: Ui,
    private val muteOnJoin: MutableState<Boolean>,
    private val meetings: MeetingManager,
    private val settings: MeetingSettings,
    private val allowUnmute: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val colors: ImColors,
    private val editTitle: MutableState<Boolean>,
)  {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "会议设置",
                modifier = Modifier.weight(1f),
                color = colors.text,
                style = ImType.head,
                textAlign = TextAlign.Center,
            )
        }
        Divider()
        // The topic shown is read from ui.meeting, not from settings.
        MenuRow(null, "会议主题", ui.meeting.title, true, false, { editTitle.value = true })
        // Kinds 0, 1 and 2 pick muteOnJoin, allowUnmuteSelf and locked; each kind must be paired
        // with its own state, or a reset would copy the wrong field into it.
        SwitchRow("入会时静音", muteOnJoin.value, true, SettingsSwitchCallback(meetings, muteOnJoin, settings, 0))
        SwitchRow("允许成员自行解除静音", allowUnmute.value, true, SettingsSwitchCallback(meetings, allowUnmute, settings, 1))
        // All three callbacks share the same settings snapshot, so a reset reflects the values
        // from when this sheet was built.
        SwitchRow("锁定会议", locked.value, false, SettingsSwitchCallback(meetings, locked, settings, 2))
        Spacer(Modifier.height(16.dp))
    }
}
