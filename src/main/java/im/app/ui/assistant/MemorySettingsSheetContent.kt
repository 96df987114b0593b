/*
 * Restart callback for the memory settings sheet. It keeps every argument of one call and, when
 * invoked with a composer, calls MemorySettingsSheet again with those same values. The
 * slotTable argument is ignored. The changed flags come from the stored changed value with its
 * lowest bit set, passed through updateChangedFlags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.data.network.AssistantApi

internal class MemorySettingsSheetContent(
    private val api: AssistantApi,
    private val on: Boolean,
    private val auto: Boolean,
    private val unseen: Int,
    private val hasItems: Boolean,
    private val onChanged: (Boolean, Boolean) -> Unit,
    private val onOff: () -> Unit,
    private val onChanges: () -> Unit,
    private val onClear: () -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {
    // Runs the sheet again with the flags it was first called with.
    override fun invoke(composer: Composer, slotTable: Int) {
        (@androidx.compose.runtime.Composable { MemorySettingsSheet(api, on, auto, unseen, hasItems, onChanged, onOff, onChanges, onClear, onDismiss) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
    }
}
