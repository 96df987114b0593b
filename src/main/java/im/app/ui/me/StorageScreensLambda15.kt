/*
 * Serves as one click callback for several unrelated screens: chat file saving, assistant task
 * editing, avatar cropping, joining a nearby group, location picking, password and phone code
 * sending, and account deactivation. Each secondary constructor fixes a classId and puts its
 * arguments into the shared fields in its own order. invoke casts each field back according to
 * that branch. Most branches first set a busy or flag state synchronously, then launch a coroutine
 * block that receives the states it needs. A constructor's field order and the casts in its branch
 * must always agree.
 */
package im.app.ui.me

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.ChatFileKind
import im.app.media.StorageSpace
import im.app.ui.assistant.saveAssistantTask
import im.app.ui.avatar.SquareCropUploadDone
import im.app.ui.components.Toasts
import im.app.ui.group.joinRoom
import im.app.ui.location.locateMeInScope
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantTaskEdit
import im.core.presentation.CalendarTime
import im.core.presentation.CardUi
import im.core.presentation.CropRect
import im.core.presentation.Pan
import im.core.protocol.AssistantTask
import im.core.protocol.AssistantTaskRule
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.GroupEntryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** 多个页面共用的点击回调：[classId] 决定执行哪一个，各构造函数把捕获的状态放进固定的字段。 */
@Suppress("UNCHECKED_CAST")
class StorageScreensLambda15 private constructor(
    val classId: Int,
    val owner: Any?,
    val flag: MutableState<*>,
    val input: MutableState<*>,
    val subject: Any?,
    val source: Any?,
    val extra: Any?,
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
) : () -> Unit {

    // 聊天文件：确认所选对话后开始保存
    constructor(
        scope: CoroutineScope, showDialog: MutableState<Boolean>, selected: MutableState<Set<Long>>,
        working: MutableState<Boolean>, application: ImApplication, space: StorageSpace, progress: MutableState<*>,
        result: MutableState<*>, error: MutableState<*>,
    ) : this(0, scope, showDialog, selected, working, application, space, progress, result, error)

    // 助手任务编辑：校验并保存
    internal constructor(
        saving: MutableState<Boolean>, draft: MutableState<AssistantTaskDraft>, task: AssistantTask, api: im.data.network.AssistantApi,
        onClose: () -> Unit, onSaved: () -> Unit, onFailure: () -> Unit, update: Function1<*, *>, scope: CoroutineScope,
    ) : this(1, scope, saving, draft, task, onSaved, onFailure, onClose, update, api)

    // 头像裁剪：按当前缩放和平移算出方形裁剪区域
    constructor(
        bitmap: Bitmap?, scope: CoroutineScope, busy: MutableState<Boolean>, viewSize: MutableFloatState,
        zoom: MutableFloatState, pan: MutableState<Pan>, crop: Function4<*, *, *, *, *>, context: Context,
        onDone: () -> Unit,
    ) : this(2, scope, busy, pan, bitmap, context, onDone, viewSize, zoom, crop)

    // 附近的群：加入
    constructor(
        room: GroupEntryApi.Room, session: AccountSession, joining: MutableState<Boolean>, ids: Array<String>,
        existsLocal: BooleanArray, onJoined: Function1<*, *>, api: AppApi, message: MutableState<*>,
        result: MutableState<*>,
    ) : this(3, room, joining, result, message, onJoined, api, session, ids, existsLocal)

    // 选择位置
    constructor(
        scope: CoroutineScope, context: Context, position: MutableState<*>, address: MutableState<*>, map: AMap,
        loading: MutableState<*>, results: MutableState<*>, error: MutableState<*>, selection: MutableIntState,
    ) : this(4, scope, position, address, loading, map, selection, results, error, context)

    // 修改密码：发送验证码
    constructor(
        scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, api: AuthApi, phone: String,
        step: MutableState<*>, countdown: MutableLongState, mode: MutableState<*>, ticket: MutableState<*>,
    ) : this(5, scope, busy, message, step, phone, countdown, mode, ticket, api)

    // 注销账号
    constructor(
        graph: AppGraph, status: MutableIntState, loadedAt: MutableLongState, result: MutableState<*>,
        step: MutableIntState, scope: CoroutineScope, busy: MutableState<*>, error: MutableState<*>, label: String,
    ) : this(6, graph, result, busy, error, scope, label, status, loadedAt, step)

    // 更换手机号：发送验证码
    constructor(
        scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, session: AccountSession,
        phone: MutableState<*>, step: MutableState<*>, countdown: MutableLongState, mode: MutableState<*>,
        ticket: MutableState<*>,
    ) : this(7, scope, busy, message, phone, session, countdown, step, mode, ticket)

    /**
     * Every cast here is unchecked against the generic type. If a constructor stores an argument
     * in a different field than its branch reads, the click fails with a ClassCastException, or a
     * state of the wrong type is written later.
     */
    override fun invoke() {
        when (classId) {
            // Here flag holds the dialog-visibility state, so the confirmation dialog closes
            // before any work starts.
            0 -> {
                (flag as MutableState<Boolean>).value = false
                // With an empty selection, kinds is an empty map and the coroutine is still
                // launched.
                val selected = input as MutableState<Set<Long>>
                // 每个选中的对话默认保存全部文件种类
                val kinds = selected.value.associateWith { ChatFileKind.entries.toSet() }
                val working = subject as MutableState<Boolean>
                // working turns true before launch returns, so the busy UI shows on this click
                // rather than after the coroutine is dispatched.
                working.value = true
                (owner as CoroutineScope).launch {
                    clearChatFilesAction(
                        source as ImApplication, extra as StorageSpace, kinds, working, primary as MutableState<Boolean>,
                        selected, secondary as MutableState<im.app.media.ChatFilesScan?>, tertiary as MutableState<Int>,
                    )
                }
            }
            1 -> {
                val saving = flag as MutableState<Boolean>
                // While a save is in flight, a repeated click is ignored.
                if (!saving.value) {
                    val draft = (input as MutableState<AssistantTaskDraft>).value
                    val now = System.currentTimeMillis()
                    val task = subject as AssistantTask
                    val name = draft.name.trim()
                    val prompt = draft.prompt.trim()
                    // For example, hour 9 and minute 5 become "09:05".
                    val time = "%02d:%02d".format(draft.time.hour, draft.time.minute)
                    val kind = draft.kind
                    // Only "once" tasks keep a date. Other kinds use an empty string, so a date
                    // left in the draft cannot make an otherwise equal rule compare as different.
                    val date = if (kind == "once") draft.date.toString() else ""
                    // Days are sorted so that rule equality does not depend on selection order.
                    // "once" and any unrecognised kind get an empty list.
                    val days = when (kind) {
                        "weekly" -> draft.weekDays.sorted()
                        "monthly" -> draft.monthDays.sorted()
                        else -> emptyList()
                    }
                    val rule = AssistantTaskRule(kind, time, date, days.map { it.toString() })
                    val oldRule = task.rule
                    // 旧规则的日期排序后再比，避免仅顺序不同被当成改动
                    val sameRule = rule == AssistantTaskRule(oldRule.kind, oldRule.time, oldRule.date, oldRule.days.sortedBy { it.toIntOrNull() })
                    // The first failing check decides the hint. The past-time check applies only
                    // when the rule changed, so a "once" task whose time has already passed can
                    // still get name or prompt edits.
                    val save: AssistantTaskEdit.Save = when {
                        name.isEmpty() -> AssistantTaskEdit.Save.Invalid("请输入任务名")
                        kind == "weekly" && draft.weekDays.isEmpty() -> AssistantTaskEdit.Save.Invalid("请选择每周几")
                        kind == "monthly" && draft.monthDays.isEmpty() -> AssistantTaskEdit.Save.Invalid("请选择每月几号")
                        prompt.isEmpty() -> AssistantTaskEdit.Save.Invalid("请输入要做的事")
                        !sameRule && kind == "once" && CalendarTime.at(draft.date, draft.time) <= now ->
                            AssistantTaskEdit.Save.Invalid("不能是已经过去的时间")
                        // A draft that equals the task in name, prompt and normalised rule closes
                        // the page without a request.
                        name == task.name && prompt == task.prompt && sameRule -> AssistantTaskEdit.Save.Unchanged
                        else -> AssistantTaskEdit.Save.Submit(
                            if (name == task.name) null else name,
                            if (sameRule) null else rule,
                            if (prompt == task.prompt) null else prompt,
                        )
                    }
                    // In constructor 1, primary holds onClose, source holds onSaved and extra
                    // holds onFailure.
                    val onClose = primary as () -> Unit
                    when (save) {
                        is AssistantTaskEdit.Save.Invalid -> Toasts.show(save.hint)
                        AssistantTaskEdit.Save.Unchanged -> onClose()
                        is AssistantTaskEdit.Save.Submit -> {
                            // saving is set before launch and also handed to the block, which the
                            // guard above reads on later clicks.
                            saving.value = true
                            (owner as CoroutineScope).launch {
                                saveAssistantTask(
                                    secondary as (AssistantTask) -> Unit, tertiary as im.data.network.AssistantApi, task, save, onClose,
                                    source as () -> Unit, extra as () -> Unit, saving,
                                )
                            }
                        }
                    }
                }
            }
            2 -> {
                // With no bitmap loaded, the click does nothing and busy stays unchanged.
                val bitmap = subject as Bitmap?
                if (bitmap != null) {
                    val busy = flag as MutableState<Boolean>
                    busy.value = true
                    val width = bitmap.width
                    val height = bitmap.height
                    val viewSize = (primary as MutableFloatState).floatValue
                    val zoom = (secondary as MutableFloatState).floatValue
                    val pan = (input as MutableState<Pan>).value
                    // Zoom is clamped to 1..4 before clampPan, so the pan limits and the scale
                    // below use the same zoom.
                    val clampedZoom = zoom.coerceIn(1.0f, 4.0f)
                    val clamped = CardUi.clampPan(width, height, viewSize, clampedZoom, pan)
                    // 视图像素与位图像素的比例
                    val scale = (if (width > 0 && height > 0) maxOf(viewSize / width, viewSize / height) else 1.0f) * clampedZoom
                    // The side is the view size in bitmap pixels, at least 1 and at most the
                    // shorter bitmap edge. For example, a 1000x800 bitmap, viewSize 400 and zoom 1
                    // give scale max(0.4, 0.5) = 0.5, so side = min(800, 800) = 800.
                    val side = minOf(minOf(width, height), maxOf(1, (viewSize / scale).roundToInt()))
                    val half = viewSize / 2
                    // The view centre shifted by the pan is mapped back to bitmap pixels from the
                    // bitmap centre. coerceIn keeps the square inside the bitmap, and the range is
                    // never empty because side never exceeds width. In the example with pan (0,
                    // 0): round(500 - 400) = 100 within 0..200, so left is 100.
                    val left = (width / 2.0f - (clamped.x + half) / scale).roundToInt().coerceIn(0, width - side)
                    // Same mapping vertically. In the example, round(400 - 200/0.5) = 0, giving
                    // CropRect(100, 0, 800), a centred square.
                    val top = (height / 2.0f - (half + clamped.y) / scale).roundToInt().coerceIn(0, height - side)
                    val rect = CropRect(left, top, side)
                    (owner as CoroutineScope).launch(
                        block = SquareCropUploadDone(
                            tertiary as suspend (Context, Bitmap, CropRect?) -> String?, source as Context, bitmap, rect,
                            extra as () -> Unit, busy,
                        ),
                    )
                }
            }
            3 -> {
                val joining = flag as MutableState<Boolean>
                // A join already in progress blocks further clicks until the block clears joining.
                if (!joining.value) {
                    joining.value = true
                    val session = primary as AccountSession
                    // The join runs in the session's own scope rather than a scope supplied by the
                    // screen. Main.immediate starts it without a re-dispatch when the click
                    // already runs on the main thread.
                    session.scope.launch(Dispatchers.Main.immediate) {
                        joinRoom(
                            session, secondary as Array<String?>, tertiary as BooleanArray, source as (String) -> Unit,
                            extra as AppApi, owner as GroupEntryApi.Room, input as MutableState<GroupEntryApi.Room?>,
                            subject as MutableState<String>, joining,
                        )
                    }
                }
            }
            // No state changes before the launch. The same scope is also passed into the block so
            // it can launch further work.
            4 -> {
                val scope = owner as CoroutineScope
                scope.launch {
                    locateMeInScope(
                        tertiary as Context, flag as MutableState<Boolean>, input as MutableState<Pair<Double, Double>?>, source as AMap, scope,
                        subject as MutableState<String>, primary as MutableState<String>, secondary as MutableState<List<im.core.presentation.Place>>,
                        extra as MutableIntState,
                    )
                }
            }
            // In constructor 5, subject is the step state, source is the phone string, primary is
            // mode, secondary is ticket and tertiary is the AuthApi.
            5 -> {
                val busy = flag as MutableState<Boolean>
                busy.value = true
                val message = input as MutableState<String?>
                // Clearing the message removes an earlier error before the new request starts.
                message.value = null
                (owner as CoroutineScope).launch {
                    sendPasswordCode(
                        tertiary as AuthApi, source as String, subject as MutableState<Boolean>, extra as MutableLongState,
                        primary as MutableState<Int>, secondary as MutableState<String>, message as MutableState<String>, busy,
                    )
                }
            }
            // Here flag is the result state, input is busy, subject is error, source is the scope
            // and extra is the label.
            6 -> {
                val graph = owner as AppGraph
                val status = primary as MutableIntState
                val loadedAt = secondary as MutableLongState
                val step = tertiary as MutableIntState
                // The task is only built here, not started. It is handed to launchBusy together
                // with the busy, error, label, loadedAt and status states.
                val task: suspend () -> Unit = {
                    status.intValue = graph.authApi.sendDeactivateCode()
                    loadedAt.longValue = System.currentTimeMillis()
                }
                deactivateScreenLaunchBusy(
                    source as CoroutineScope, subject as MutableState<Any?>, input as MutableState<Any?>, extra as String, loadedAt, status, task,
                )
            }
            else -> {
                // The else branch handles classId 7 and also any other id. Its fields map as:
                // source is the session, subject is phone, primary is step, secondary is mode,
                // tertiary is ticket.
                val busy = flag as MutableState<Boolean>
                busy.value = true
                val message = input as MutableState<String?>
                message.value = null
                (owner as CoroutineScope).launch {
                    sendPhoneChangeCode(
                        source as AccountSession, subject as MutableState<String>, primary as MutableState<String>,
                        extra as MutableLongState, secondary as MutableState<Int>, tertiary as MutableState<String>,
                        message as MutableState<String>, busy,
                    )
                }
            }
        }
    }
}
