/*
 * The assistant's memory screen: the memories filtered by category and search, pinning, editing
 * and creating one (AssistantMemoryEditPage), the settings sheet, the recent changes
 * (AssistantMemoryChangesPage) and clearing them all.
 */
package im.app.ui.assistant

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.EmptyState
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.ImSwitch
import im.app.ui.components.ImTag
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.Toasts
import im.app.ui.components.TopBarButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantAppsUi
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantUi
import im.core.presentation.CardUi
import im.core.presentation.DriveUi
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantApp
import im.core.protocol.AssistantAppList
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.AssistantTurn
import im.data.network.AssistantApi
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

/** 记忆：按类别筛选与搜索，常驻开关、编辑、设置、最近改动与清空。 */
@Composable
fun AssistantMemoryScreen(account: AccountSession, focusId: Long, onBack: () -> Unit, onLoad: () -> Unit, onOpenUser: (Long?) -> Unit) {
    val c = LocalImColors.current
    val api = account.assistant.lock
    // Starts as Loading and is replaced by the loader launched below; the body picks a spinner, an
    // offline retry or the memory list from its current value.
    val state = remember { mutableStateOf<Load>(Load.Loading) }
    // One snapshot list is shared by the list, the pin and delete callbacks, the clear action and
    // the edit page's category options, so removing an entry here recomposes the list at once
    // without a reload.
    val items = remember { mutableStateListOf<AssistantMemory>() }
    // Used only as the key of the load effect: every increment (retry, a save in the edit page, an
    // edit from the changes page) cancels any running load and starts a new one.
    val reload = remember { mutableIntStateOf(0) }
    // Filled by the loader and handed to the list, the settings sheet and the focus step.
    val unseen = remember { mutableIntStateOf(0) }
    // Both switches default to on until the loader writes the server values; the settings sheet's
    // callback always writes the two together.
    val memoryOn = remember { mutableStateOf(true) }
    val autoMemory = remember { mutableStateOf(true) }
    // The search text and category filter are kept in this parent so they survive switching to the
    // edit or changes page and back, because those pages replace the list in composition.
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<AssistantMemoryUi.Category?>(null) }
    // A non-null memory opens the edit page for it; creating opens the same page with a null
    // memory.
    val editing = remember { mutableStateOf<AssistantMemory?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Checked before the edit state, so the changes page wins if both are set.
    val changes = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Id of the expanded memory, 0 meaning none; the toggle passed to the list sets it back to 0
    // when the open id is tapped again, so tapping 12 twice gives 12 then 0.
    val openId = remember { mutableLongStateOf(0L) }
    // Remembered here so the scroll position survives the page swaps and the focus step can scroll
    // the same list.
    val listState = rememberLazyListState()
    val focusDone = remember { mutableStateOf(false) }
    // Placed above the early returns so a reload requested from the edit or changes page still
    // runs while that page is shown.
    LaunchedEffect(reload.intValue) { loadAssistantMemories(onLoad, state, api, items, reload, unseen, memoryOn, autoMemory) }
    // The changes page gets a reload callback for edits it makes; closing it only clears the flag.
    if (changes.value) {
        AssistantMemoryChangesPage(api, { reload.intValue++ }, onLoad, onOpenUser) { changes.value = false }
        // Returning here also drops the settings sheet, the clear dialog and the focus effect from
        // composition while the page is open.
        return
    }
    if (editing.value != null || creating.value) {
        // The category options are derived from the current items; the first callback closes the
        // page and reloads after a save, the second only reloads, and the trailing back action
        // closes without reloading.
        AssistantMemoryEditPage(
            api, editing.value, AssistantMemoryUi.options(items),
            { editing.value = null; creating.value = false; reload.intValue++ },
            { reload.intValue++ }, onLoad,
        ) { editing.value = null; creating.value = false }
        return
    }
    // Top-level layout for the list view: app bar with create and settings actions above the load
    // state.
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        // Create only raises the creating flag; settings opens the sheet further down.
        SecondaryAppBar("记忆", onBack, actions = {
            TitleBarTextButton("新建") { creating.value = true }
            IconButton48(R.drawable.ic_more_horiz, onClick = { settings.value = true })
        })
        // When Ready, the list receives the filters with their setters, the expanded id with its
        // toggle, and actions for edit, pin, delete and opening a memory's session; the delete
        // removes the local entry in the same block, only after the server delete returns.
        when (state.value) {
            Load.Loading -> LoadingState()
            // Retry bumps the reload counter, which restarts the load effect.
            Load.Offline -> EmptyState(R.drawable.ic_cloud_off, "网络不可用", actionLabel = "重试", onAction = { reload.intValue++ })
            is Load.Ready<*> -> MemoryList(
                items, unseen.intValue, query.value, { query.value = it }, category.value, { category.value = it },
                openId.longValue, { id -> openId.longValue = if (openId.longValue == id) 0L else id }, { changes.value = true },
                { m -> editing.value = m }, { m -> togglePin(api, items, scope, onLoad, reload, m) },
                { m -> scope.launch { memCall({ api.http.delete("/assistant/memories/${m.id}"); items.remove(m) }, onLoad, false, reload) } },
                { m -> onOpenUser(m.sessionId) }, Modifier.fillMaxSize(), listState,
            )
        }
    }
    if (settings.value) {
        // The sheet gets the current switches, the unseen count and whether there is anything to
        // clear; its clear action only raises the confirm dialog instead of clearing.
        MemorySettingsSheet(
            api, memoryOn.value, autoMemory.value, unseen.intValue, items.isNotEmpty(),
            { on, auto -> memoryOn.value = on; autoMemory.value = auto }, onLoad, { changes.value = true }, { clearing.value = true },
        ) { settings.value = false }
    }
    if (clearing.value) {
        // Confirming clears the flag first so the dialog closes at once, then runs the clear in
        // the screen's coroutine scope, which is cancelled if the screen leaves composition.
        AskDialog("清空全部记忆？", "清空后助手不再记得这些内容", "清空", {
            clearing.value = false
            scope.launchCatching { clearMemories(items, api) }
        }, { clearing.value = false }, danger = true)
    }
    // Keyed on the load state as well as focusId, so the focus step runs again once the list
    // becomes Ready; a focusId of 0 or below skips it.
    LaunchedEffect(focusId, state.value) {
        if (focusId > 0L) focusMemory(items, listState, state, focusDone, focusId, category, query, openId, unseen)
    }
}

/**
 * The memories are deleted on the server first; the list is cleared only if the delete does not
 * throw. It was stored with the send queue's helpers.
 */
private suspend fun clearMemories(memories: MutableList<AssistantMemory>, api: AssistantApi) {
    // If this delete throws, the clear below is never reached and the local list stays as it was.
    api.http.delete("/assistant/memories")
    memories.clear()
}

