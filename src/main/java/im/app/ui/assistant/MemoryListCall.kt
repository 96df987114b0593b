/*
 * Restart callback for the memory list. It captures the arguments of one Ascii.MemoryList call and
 * replays them when invoked with a new composer. The first changed-flags word is the fixed number
 * shown, passed through updateChangedFlags. The second comes from the stored changed1. The Int
 * parameter value is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import im.core.presentation.AssistantMemoryUi
import im.core.protocol.AssistantMemory

internal class MemoryListCall(
    private val list: SnapshotStateList<AssistantMemory>,
    private val unseen: Int,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val category: AssistantMemoryUi.Category?,
    private val onSelect: (AssistantMemoryUi.Category?) -> Unit,
    private val openId: Long,
    private val onToggle: (Long) -> Unit,
    private val onChanges: () -> Unit,
    private val onEdit: (AssistantMemory) -> Unit,
    private val onPin: (AssistantMemory) -> Unit,
    private val onDelete: (AssistantMemory) -> Unit,
    private val openSession: (AssistantMemory) -> Unit,
    private val modifier: Modifier,
    private val state: LazyListState,
    private val changed1: Int
) : (Composer, Int) -> Unit {
    // Runs the list again; the first set of changed flags is a constant.
    override fun invoke(composer: Composer, value: Int) {
        // Argument order must match MemoryList exactly. The four AssistantMemory handlers
        // share one type, so a swap among them would still compile.
        (@androidx.compose.runtime.Composable { MemoryList(list, unseen, query, onQuery, category, onSelect, openId, onToggle, onChanges,
            onEdit, onPin, onDelete, openSession, modifier, state) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(918749191))
    }
}
