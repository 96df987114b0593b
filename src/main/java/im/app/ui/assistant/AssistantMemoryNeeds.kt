/*
 * What the memory change-history and edit pages call on AssistantMemoryUi that the presentation
 * object does not declare: loading the change list, reversing a card's changes, the edit page's
 * first category and sending a checked draft; and the memory settings sheet
 * with its switches.
 */
package im.app.ui.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import im.app.ui.components.ImBottomSheet
import im.app.ui.theme.LocalImColors
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantMemoryChanges
import im.data.network.AssistantApi
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The outcome of [commitSave]. */
internal sealed interface SaveResult {
    /**
     * Saved carries the memory as the server returned it.
     */
    data class Saved(val memory: AssistantMemory) : SaveResult
    /**
     * Conflict is also returned for drafts that fail the checks and for server errors, after a
     * toast has been shown.
     */
    data object Conflict : SaveResult
    /**
     * Offline covers error code 20000 and any exception other than ApiException or cancellation.
     */
    data object Offline : SaveResult
    /**
     * Queued is returned for an unchanged draft, and no request is sent.
     */
    data object Queued : SaveResult
}

/** 最近改动列表；拿不到（离线或助手已关）时为 null。 */
internal suspend fun AssistantMemoryUi.listChanges(api: AssistantApi): AssistantMemoryChanges? = try {
    // Every failure except cancellation becomes null; cancellation is rethrown so the coroutine
    // still stops.
    api.http.get("/assistant/memories/changes", AssistantMemoryChanges.serializer())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

/** 拉取最近改动，按天分组填进 [list]，每条改动一张卡；失败时抛出，由 [load] 处理。 */
internal suspend fun AssistantApi.refreshChanges(list: SnapshotStateList<ChangeRow>) {
    // Unlike listChanges, errors here reach the caller.
    val items = http.get("/assistant/memories/changes", AssistantMemoryChanges.serializer()).items
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    val rows = ArrayList<ChangeRow>()
    // A Day header is added whenever the date label differs from the one before it. Labels A, A,
    // B, A give the headers A, B, A.
    var day = ""
    for (c in items) {
        val d = AssistantMemoryUi.date(c.createdAt, now, zone)
        if (d != day) { rows.add(ChangeRow.Day(d)); day = d }
        // Each card carries only its own change, with that change's id as the one id to undo.
        rows.add(ChangeRow.Item(AssistantMemoryUi.ChangeCard(c, emptyList(), listOf(c.id))))
    }
    // The list is cleared only after every row is built, so a failed fetch leaves the old rows in
    // place.
    list.clear()
    list.addAll(rows)
}

/** 反向操作一张卡的每条改动（撤销 / 放回来）。 */
internal suspend fun AssistantMemoryUi.invert(api: AssistantApi, ids: List<Long?>): AssistantMemoryUi.Invert = try {
    // The ids are undone in order and nulls are skipped. A failure part way stops the rest, and
    // the earlier undos stay done.
    for (id in ids) if (id != null) api.undoMemoryChange(id)
    // The success toast is shown only after every id has gone through.
    Toasts.show("已撤销")
    AssistantMemoryUi.Invert.Ok
} catch (e: CancellationException) {
    throw e
} catch (e: ApiException) {
    // Code 20000 returns Offline with no toast; every other code shows a toast and returns Gone.
    when (e.code) {
        20000 -> AssistantMemoryUi.Invert.Offline
        4003 -> { Toasts.show("已经不在了"); AssistantMemoryUi.Invert.Gone }
        20008 -> { Toasts.show("这条记忆之后又改过，不能撤销"); AssistantMemoryUi.Invert.Gone }
        else -> { Toasts.show(AssistantUi.errorText(e.code)); AssistantMemoryUi.Invert.Gone }
    }
} catch (e: Exception) {
    // Any other exception is reported as being offline.
    Toasts.show("网络不可用，请稍后再试")
    AssistantMemoryUi.Invert.Offline
}

/** 编辑页起始选中的类别：新建为第一个，已有记忆为它所属类别（不在列表里时为 -1，即手填类别名）。 */
internal fun AssistantMemoryUi.categoryIndex(existing: AssistantMemory?, categories: List<AssistantMemoryUi.Category>): Int =
    if (existing == null) 0 else categories.indexOf(category(existing))

/** 提交草稿：新建或按读到时的版本修改；不合格的草稿只提示原因。 */
internal suspend fun AssistantMemoryUi.commitSave(
    api: AssistantApi,
    draft: AssistantMemoryUi.Save,
    expectVer: Int,
    existing: AssistantMemory?,
): SaveResult {
    // Drafts other than Submit return before any request is made.
    val save = when (draft) {
        is AssistantMemoryUi.Save.Submit -> draft
        AssistantMemoryUi.Save.Unchanged -> return SaveResult.Queued
        AssistantMemoryUi.Save.NoKindName -> { Toasts.show("请输入类别名"); return SaveResult.Conflict }
        AssistantMemoryUi.Save.Empty -> { Toasts.show("请输入"); return SaveResult.Conflict }
        is AssistantMemoryUi.Save.TooLong -> { Toasts.show(draft.hint); return SaveResult.Conflict }
    }
    return try {
        SaveResult.Saved(
            if (existing == null) {
                // A new memory is posted without a version.
                api.http.post(
                    "/assistant/memories",
                    buildJsonObject {
                        put("kind", save.category.kind)
                        put("kind_name", save.category.name)
                        put("title", save.title)
                        put("text", save.text)
                        put("pinned", save.pinned)
                    },
                    AssistantMemory.serializer(),
                    auth = true,
                )
            } else {
                // An existing memory is updated with expectVer, the version it was loaded at.
                api.updateMemory(existing.id, save.category.kind, save.category.name, save.title, save.text, save.pinned, expectVer)
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        when (e.code) {
            20000 -> SaveResult.Offline
            // The limit message depends on whether the draft is pinned.
            20005 -> { Toasts.show(if (save.pinned) "常驻最多 15 条、1200 字" else "记忆最多 200 条，请先删掉不用的"); SaveResult.Conflict }
            4003, 20008 -> { Toasts.show(if (e.code == 4003) "已经不在了" else "这条记忆刚被改过"); SaveResult.Conflict }
            else -> { Toasts.show(AssistantUi.errorText(e.code)); SaveResult.Conflict }
        }
    } catch (e: Exception) {
        // Any exception other than ApiException or cancellation is reported as offline.
        Toasts.show("网络不可用，请稍后再试")
        SaveResult.Offline
    }
}

/**
 * 切换记忆设置：开关先跟手变，请求按序号发出，只有最新一次的回复能改开关（见 [memorySettingsSet]）。
 * [newOn] / [newAuto] 只有一个非空。
 */
internal fun setMemorySettings(
    onChanged: (Boolean, Boolean) -> Unit,
    scope: CoroutineScope,
    on: MutableState<Boolean>,
    auto: MutableState<Boolean>,
    seq: MutableIntState,
    api: AssistantApi,
    onOff: () -> Unit,
    confirmedOn: MutableState<Boolean>,
    confirmedAuto: MutableState<Boolean>,
    newOn: Boolean?,
    newAuto: Boolean?,
) {
    // The switches move right away, before any reply arrives.
    newOn?.let { on.value = it }
    newAuto?.let { auto.value = it }
    // Each call takes the next number. After two quick taps that take 1 and 2, the reply to
    // request 1 carries a number older than seq's value of 2.
    seq.intValue += 1
    val mine = seq.intValue
    scope.launch { memorySettingsSet(api, newOn, newAuto, mine, onChanged, onOff, confirmedOn, confirmedAuto, seq, on, auto) }
}

/** 记忆设置 sheet：两个开关、最近改动、清空全部（内容见 [MemorySettingsSheetBody]）。 */
@Composable
internal fun MemorySettingsSheet(
    api: AssistantApi,
    on: Boolean,
    auto: Boolean,
    unseen: Int,
    hasItems: Boolean,
    onChanged: (Boolean, Boolean) -> Unit,
    onOff: () -> Unit,
    onChanges: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // These states are remembered once, so later changes to the on and auto parameters do not
    // reset them while the sheet stays open.
    val onState = remember { mutableStateOf(on) }
    val autoState = remember { mutableStateOf(auto) }
    val seq = remember { mutableIntStateOf(0) }
    // The confirmed states start from the values passed in and are handed to every request along
    // with seq.
    val confirmedOn = remember { mutableStateOf(on) }
    val confirmedAuto = remember { mutableStateOf(auto) }
    // The body is built with all the sheet's state and callbacks, then called with the sheet's
    // scope inside ImBottomSheet.
    val body = MemorySettingsSheetBody(
        colors, onChanged, scope, api, onOff, onChanges, hasItems, onClear, onState, autoState, seq, confirmedOn, confirmedAuto, unseen,
    )
    ImBottomSheet(onDismiss) { sheet -> body(this, sheet) }
}
