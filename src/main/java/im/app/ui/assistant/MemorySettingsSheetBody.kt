/*
 * Draws the body of the memory settings bottom sheet. It has a title, two switches, a row for
 * recent changes with an unseen hint, and a clear-all row when there are items. Both switches call
 * setMemorySettings with exactly one of the last two values non-null, passing the shared on, auto,
 * seq and confirmed states along. Taps on the changes row and the clear-all row hand their
 * callback to imBottomSheetScope.dismiss rather than calling it directly.
 */
package im.app.ui.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SwitchRow
import im.app.ui.components.SectionGap
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.data.network.AssistantApi
import kotlinx.coroutines.CoroutineScope

/**
 * invoke reads on and auto during composition, so any write to those states redraws the switches.
 */
internal class MemorySettingsSheetBody(
    private val colors: ImColors,
    private val onChanged: (Boolean, Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val api: AssistantApi,
    private val onOff: () -> Unit,
    private val onChanges: () -> Unit,
    private val hasItems: Boolean,
    private val onClear: () -> Unit,
    private val on: MutableState<Boolean>,
    private val auto: MutableState<Boolean>,
    private val seq: MutableIntState,
    private val confirmedOn: MutableState<Boolean>,
    private val confirmedAuto: MutableState<Boolean>,
    private val unseen: Int,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
        imBottomSheetScope: ImBottomSheetScope
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                "\u8bb0\u5fc6\u8bbe\u7f6e",
                Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 10.dp),
                color = colors.text,
                textAlign = TextAlign.Center,
                style = ImType.head
            )
            // Read from the state, so a write to on made later, for example after a request
            // finishes, updates this switch.
            val memoryOn = on.value
            // Passes checked as the first value and null as the second, so this switch sets only
            // the memory flag.
            val onMemoryOn = remember(onChanged, scope, api, onOff) {
                { checked: Boolean ->
                    setMemorySettings(
                        onChanged, scope, on, auto, seq, api, onOff, confirmedOn, confirmedAuto, checked, null
                    )
                }
            }
            // Always enabled, while the auto switch follows on.value.
            SwitchRow("\u4f7f\u7528\u8bb0\u5fc6", memoryOn, onCheckedChange = onMemoryOn)
            RowDivider()
            val autoMemory = auto.value
            // Ties the auto switch's enabled state to the current memory flag. For example, with
            // on false the switch still shows auto's value but ignores taps.
            val autoEnabled = on.value
            // Mirrors the first handler with the values swapped: null first and checked second, so
            // only the auto flag is sent.
            val onAutoMemory = remember(onChanged, scope, api, onOff) {
                { checked: Boolean ->
                    setMemorySettings(
                        onChanged, scope, on, auto, seq, api, onOff, confirmedOn, confirmedAuto, null, checked
                    )
                }
            }
            SwitchRow("\u81ea\u52a8\u8bb0\u5fc6", autoMemory) { if (autoEnabled) onAutoMemory(it) }
            RowDivider()
            // Remembered on the sheet scope and onChanges, so a tap passes onChanges through
            // dismiss.
            val openChanges = remember(imBottomSheetScope, onChanges) {
                { imBottomSheetScope.dismiss(onChanges) }
            }
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = ROW_HEIGHT)
                    .clickable(onClick = openChanges)
                    .padding(start = PAGE_GUTTER, end = PAGE_GUTTER - 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\u6700\u8fd1\u6539\u52a8", Modifier.weight(1f), color = colors.text, style = ImType.panel)
                // The hint appears only for a positive count. For example, unseen 3 adds a text
                // containing 3, while unseen 0 leaves just the label and chevron.
                val hint = if (unseen > 0) "$unseen \u5904\u6ca1\u770b" else null
                if (hint != null) {
                    Text(hint, color = colors.text4, style = ImType.meta)
                }
                ImIcon(R.drawable.ic_chevron_right, colors.text5, 18.dp)
            }
            // When hasItems is false, both the section gap and the clear-all row are left out.
            if (hasItems) {
                SectionGap()
                // Like the changes row, this goes through dismiss, here with onClear.
                val clearAll = remember(imBottomSheetScope, onClear) {
                    { imBottomSheetScope.dismiss(onClear) }
                }
                Box(
                    Modifier.fillMaxWidth()
                        .heightIn(min = ROW_HEIGHT)
                        .clickable(onClick = clearAll),
                    contentAlignment = Alignment.Center
                ) {
                    Text("\u6e05\u7a7a\u5168\u90e8\u8bb0\u5fc6", color = colors.danger, style = ImType.panel)
                }
            }
        }
    }

}
