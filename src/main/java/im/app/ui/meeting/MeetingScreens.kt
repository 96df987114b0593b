/*
 * The meeting pages: the meeting list (start, join and schedule buttons, upcoming meetings from
 * the calendar, meetings in progress, history with paging and retry), creating a meeting (title,
 * invitees, mute on join, microphone, camera), joining by number, and a meeting's detail (number,
 * share, copy, join). Joining goes through rememberMeetingEntry: it asks for the microphone, then
 * runs the request; a 13010 answer ("in another meeting") asks whether to leave that one first, a
 * 13014 answer opens the join-request page.
 */
package im.app.ui.meeting

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.BusyMask
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SwitchRow
import im.app.ui.components.TextLink
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.CalendarEvent
import im.core.presentation.CardUi
import im.core.presentation.MeetingSelfState
import im.core.protocol.ServerMeeting
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.Continuation

/** 会议列表。 */
@Composable
fun MeetingsScreen(
    account: AccountSession,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onJoin: () -> Unit,
    onOpenMeeting: (Long) -> Unit,
    onSchedule: () -> Unit,
    onOpenEvent: (Long) -> Unit,
) {
    // The board supplies two separate states, active and history, each with its own loaded, failed
    // and items fields, and the branches below combine them.
    val board = account.meetingBoard
    val active by board.active.collectAsStateWithLifecycle()
    val history by board.history.collectAsStateWithLifecycle()
    // Calendar events are observed from the local database. remember keeps the same flow across
    // recompositions, and an empty list stands in until the first emission.
    val events by remember { account.db.calendar.observeAll() }.collectAsStateWithLifecycle(emptyList<CalendarEvent>())
    // The clock is read once per screen instance. The upcoming filter and the relative times below
    // therefore stay fixed to the moment the page was first composed, and an event that ends while
    // the page is open stays listed.
    val now = remember { System.currentTimeMillis() }
    // Only meeting events that have not yet ended are kept, earliest start first. An event that
    // has already started but ends later still counts as upcoming.
    val upcoming = events.filter { it.meeting && it.endAt > now }.sortedBy { it.startAt }
    val entry = rememberMeetingEntry(account)
    val list = rememberLazyListState()
    // This runs once when the page enters composition. Both actions run in order in the same
    // coroutine, so the refresh finishes before the calendar sync starts.
    LaunchedEffect(Unit) {
        MeetingsRefreshAction(board).run()
        MeetingsCalendarSyncAction(account).run()
    }
    // The key is the organizer id list as it stands, duplicates and order included, so the effect
    // restarts whenever that list changes. The action itself gets each id only once.
    LaunchedEffect(upcoming.map { it.organizerId }) { MeetingsOrganizerEnsureAction(account, upcoming.map { it.organizerId }.distinct()).run() }
    LaunchedEffect(list) {
        // This is the paging trigger: it fires when the last visible item is one of the final two
        // items of the whole list, counting buttons and titles too. With 20 items, for example,
        // showing index 18 or 19 calls loadMoreHistory. distinctUntilChanged stops repeat calls
        // while the pair stays the same, and a larger total after a page arrives makes a new pair.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index to list.layoutInfo.totalItemsCount }
            .distinctUntilChanged()
            .collect { (last, total) -> if (last != null && last >= total - 2) board.loadMoreHistory() }
    }
    Column(Modifier.fillMaxSize().background(LocalImColors.current.surface)) {
        SecondaryAppBar("会议", onBack = onBack)
        // Item keys carry a section prefix (e-, a-, h-) so that an event id and a meeting id with
        // the same number cannot collide. LazyColumn requires its keys to be unique.
        LazyColumn(Modifier.fillMaxSize(), state = list) {
            item("buttons") {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BigButton(R.drawable.ic_videocam, "发起会议", Modifier.weight(1f), onCreate)
                    BigButton(R.drawable.ic_add_circle, "加入会议", Modifier.weight(1f), onJoin)
                    BigButton(R.drawable.ic_calendar_month, "预约会议", Modifier.weight(1f), onSchedule)
                }
            }
            if (upcoming.isNotEmpty()) {
                item("upcoming-title") { BandTitle("即将开始") }
                items(upcoming, key = { "e-${it.eventId}" }) { e ->
                    MeetingRow(e.title, CardUi.time(e.startAt, now, java.time.ZoneId.systemDefault()), R.drawable.ic_calendar_month) { onOpenEvent(e.eventId) }
                }
            }
            if (active.items.isNotEmpty()) {
                item("active-title") { BandTitle("进行中") }
                // Active meetings join straight from the list through the entry, so the call and
                // microphone guards apply. An invited meeting shows the invite note in place of
                // its meeting number.
                items(active.items, key = { "a-${it.meeting.meetingId}" }) { item ->
                    val label = when (item.self) {
                        MeetingSelfState.INVITED -> "邀请你加入"
                        else -> CardUi.format(item.meeting.meetingNo)
                    }
                    MeetingRow(item.meeting.title, label, R.drawable.ic_videocam_fill) { entry.joinById(item.meeting.meetingId) }
                }
            }
            // The empty notice needs both server lists to have loaded with no items, and no
            // upcoming events. While either list is still loading, neither this nor the retry link
            // is shown.
            if (active.loaded && active.items.isEmpty() && history.loaded && history.items.isEmpty() && upcoming.isEmpty()) {
                item("empty") { InlineEmpty("暂无会议", R.drawable.ic_videocam) }
            } else if (active.failed && !active.loaded || history.failed && history.items.isEmpty()) {
                // This is reached only when the empty notice is not shown. Kotlin binds && before
                // ||, so the retry appears when active failed before any load, or when history
                // failed with no items on screen.
                item("failed") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        TextLink("加载失败，点击重试") { MeetingsLoadLambda0(board, 0)() }
                    }
                }
            }
            if (history.items.isNotEmpty()) {
                item("history-title") { BandTitle("历史会议") }
                items(history.items, key = { "h-${it.meetingId}" }) { m -> HistoryRow(m, now) { onOpenMeeting(m.meetingId) } }
                // The footer spinner appears only while more history is loading below items that
                // are already shown.
                if (history.loading) item("history-more") { LoadingState() }
            } else if (!history.loaded && !history.failed) {
                // The first-load spinner shows only while history has no items and has neither
                // loaded nor failed, so a failure replaces it with the retry link.
                item("history-loading") { LoadingState() }
            }
        }
    }
    // The busy mask is drawn after the Column, so it sits over the whole page while a join request
    // runs.
    MeetingEntryDialogs(entry)
}

/** 列表行：图标、标题、说明。 */
@Composable
fun MeetingRow(title: String, subtitle: String, @DrawableRes icon: Int, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // The row is clickable across its full width and at least 64dp of height. Padding comes after
    // clickable, so the side margins are part of the touch area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MeetingIcon(icon)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // An empty title falls back to a generic meeting label. Long titles are cut to one
            // line with an ellipsis, while the subtitle is simply clipped.
            Text(title.ifEmpty { "会议" }, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = colors.text3, style = ImType.note, maxLines = 1)
        }
    }
}

/** 历史会议行。 */
@Composable
fun HistoryRow(meeting: ServerMeeting, nowMillis: Long, onClick: () -> Unit) {
    // A zero or negative start time gives an empty time part rather than a formatted epoch.
    val at = meeting.startedAt.takeIf { it > 0L }?.let { CardUi.time(it, nowMillis, java.time.ZoneId.systemDefault()) }.orEmpty()
    // The duration is shown only when the start is positive and the end comes after it. For
    // example, start 1000 and end 61000 give CardUi.duration(60000), while an end at or before the
    // start gives nothing.
    val length = if (meeting.endedAt > meeting.startedAt && meeting.startedAt > 0L) CardUi.duration(meeting.endedAt - meeting.startedAt) else ""
    // Empty parts are dropped before joining. The subtitle is therefore the time, the duration,
    // both joined by a middle dot, or empty.
    MeetingRow(meeting.title, listOf(at, length).filter { it.isNotEmpty() }.joinToString(" · "), R.drawable.ic_groups, onClick)
}

/** 列表顶部的大按钮。 */
@Composable
fun BigButton(@DrawableRes icon: Int, label: String, modifier: Modifier, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // The order matters here. Clipping first makes both the soft background and the press ripple
    // rounded, and the vertical padding after clickable counts as touch area. The caller's
    // modifier goes first, which is where the row's weight enters.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(colors.surfaceSoft).clickable(onClick = onClick).padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MeetingIcon(icon)
        Spacer(Modifier.height(8.dp))
        Text(label, color = colors.text, style = ImType.label)
    }
}

/** 发起会议。 */
@Composable
fun MeetingCreateScreen(session: AccountSession, onBack: () -> Unit, onOpen: () -> Unit) {
    val context = LocalContext.current
    val users by session.users.collectAsStateWithLifecycle()
    // When the session's user is not cached, the name part is empty and only the suffix remains.
    // This value serves as the placeholder, and it also goes to the action, which receives the
    // typed title separately.
    val defaultTitle = "${users[session.userId]?.name.orEmpty()}的会议"
    val prefs = session.meetingPrefs
    val title = remember { mutableStateOf("") }
    val invitees = remember { mutableStateOf(emptyList<Long>()) }
    val muteOnJoin = remember { mutableStateOf(false) }
    // The microphone choice is read from, and written back to, the mic_on preference (default on),
    // which the join page also uses. Mute on join is not stored and starts off every time.
    val micOn = remember { mutableStateOf(prefs.prefs.getBoolean("mic_on", true)) }
    // The camera state comes from CameraOnStateFactory, and toggling it writes through setCameraOn
    // on the same prefs object.
    val cameraOn = remember(CameraOnStateFactory(prefs, context))
    // There is one id per screen instance, so every press of the button hands the action the same
    // clientId.
    val clientId = remember { UUID.randomUUID().toString() }
    val entry = rememberMeetingEntry(session)
    // The action is rebuilt on each recomposition, but it is given the state holders themselves
    // rather than copies of their values.
    val action = MeetingCreateAction(session, clientId, defaultTitle, onOpen, title, invitees, muteOnJoin, micOn, cameraOn, context)
    Column(Modifier.fillMaxSize().background(LocalImColors.current.surfaceSoft)) {
        SecondaryAppBar("发起会议", onBack = onBack)
        ImTextField(title.value, { title.value = it }, Modifier.padding(16.dp), placeholder = defaultTitle)
        SwitchRow("入会时静音", muteOnJoin.value, true) { muteOnJoin.value = it }
        SwitchRow("开启麦克风", micOn.value, true) { micOn.value = it; prefs.prefs.edit().putBoolean("mic_on", it).apply() }
        SwitchRow("开启摄像头", cameraOn.value, false) { cameraOn.value = it; prefs.setCameraOn(it) }
        Spacer(Modifier.height(24.dp))
        // Creating goes through the entry's guard with droppedId 0. A request already running, an
        // active call or a refused microphone permission each stop it before the action runs.
        PrimaryButton("进入会议", { entry.tryJoin(0L) { replace -> action.run(replace) } }, Modifier.padding(horizontal = 16.dp))
    }
    MeetingEntryDialogs(entry)
}

/** 按会议号加入。 */
@Composable
fun MeetingJoinScreen(session: AccountSession, onBack: () -> Unit, onOpen: () -> Unit) {
    val context = LocalContext.current
    val prefs = session.meetingPrefs
    var number by remember { mutableStateOf("") }
    val micOn = remember { mutableStateOf(prefs.prefs.getBoolean("mic_on", true)) }
    val cameraOn = remember(CameraOnStateFactory(prefs, context))
    val entry = rememberMeetingEntry(session)
    Column(Modifier.fillMaxSize().background(LocalImColors.current.surfaceSoft)) {
        SecondaryAppBar("加入会议", onBack = onBack)
        // Input is cleaned on every change: non-digits are dropped and the result is cut to 12
        // characters, so pasting 123-456 789 stores 123456789. MeetingNumberTransformation changes
        // only how the number is drawn, and number keeps plain digits.
        ImTextField(
            number, { v -> number = v.filter { it.isDigit() }.take(12) }, Modifier.padding(16.dp), placeholder = "会议号",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            visualTransformation = MeetingNumberTransformation,
        )
        SwitchRow("开启麦克风", micOn.value, true) { micOn.value = it; prefs.prefs.edit().putBoolean("mic_on", it).apply() }
        SwitchRow("开启摄像头", cameraOn.value, false) { cameraOn.value = it; prefs.setCameraOn(it) }
        Spacer(Modifier.height(24.dp))
        // The button is enabled only once at least six digits are entered, so shorter numbers
        // never reach the guard.
        PrimaryButton("加入会议", {
            // The action is built at press time, so it takes the number exactly as typed at that
            // moment.
            val action = MeetingJoinAction(session, number, onOpen, micOn, cameraOn, context)
            entry.tryJoin(0L) { replace -> action.run(replace) }
        }, Modifier.padding(horizontal = 16.dp), enabled = number.length >= 6)
    }
    MeetingEntryDialogs(entry)
}

/** 会议详情：会议号、分享、复制、加入。 */
@Composable
fun MeetingDetailScreen(account: AccountSession, meetId: Long, onBack: () -> Unit, onOpenUser: (Any?) -> Unit) {
    val context = LocalContext.current
    val failed = remember { mutableStateOf(false) }
    val meeting = remember { mutableStateOf<ServerMeeting?>(null) }
    // attempt serves only as a restart key: incrementing it makes the LaunchedEffect below cancel
    // and run the loader again.
    var attempt by remember { mutableStateOf(0) }
    // The loader is given the failed and meeting holders to fill, plus onBack. A change of meetId
    // also restarts it.
    LaunchedEffect(meetId, attempt) { MeetingDetailLoader(account, meetId, onBack, failed, meeting).run() }
    val entry = rememberMeetingEntry(account)
    val colors = LocalImColors.current
    Column(Modifier.fillMaxSize().background(colors.surfaceSoft)) {
        SecondaryAppBar("会议详情", onBack = onBack)
        val m = meeting.value
        // A loaded meeting takes priority over the failed flag; when there is neither, the spinner
        // shows.
        when {
            m != null -> {
                Column(Modifier.fillMaxWidth().background(colors.surface).padding(16.dp)) {
                    Text(m.title, color = colors.text, style = ImType.title)
                    Spacer(Modifier.height(8.dp))
                    Text("会议号：${CardUi.format(m.meetingNo)}", color = colors.text2, style = ImType.body)
                    // The start line and the duration line are each left out unless the times they
                    // need are positive.
                    m.startedAt.takeIf { it > 0L }?.let {
                        Text("开始：${CardUi.time(it, System.currentTimeMillis(), java.time.ZoneId.systemDefault())}", color = colors.text2, style = ImType.body)
                    }
                    if (m.endedAt > 0L && m.startedAt > 0L) Text("时长：${CardUi.duration(m.endedAt - m.startedAt)}", color = colors.text2, style = ImType.body)
                }
                MenuRow(null, "复制会议号", CardUi.format(m.meetingNo), true, false, {
                    // The clipboard receives the raw meetingNo, while the row shows the
                    // CardUi.format version of it.
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("meeting", m.meetingNo))
                    Toasts.show("已复制")
                })
                // The host name is blank when hostId is not found among the meeting's members, but
                // the click still passes hostId.
                MenuRow(null, "主持人", m.member(m.hostId)?.name.orEmpty(), false, false, { onOpenUser(m.hostId) })
                // When status is 2, the spacer and the join button are left out.
                if (m.status != 2) {
                    Spacer(Modifier.height(24.dp))
                    // Joining by id uses the same guarded path as the active rows on the list
                    // page.
                    PrimaryButton("加入会议", { entry.joinById(m.meetingId) }, Modifier.padding(horizontal = 16.dp))
                }
            }
            failed.value -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                TextLink("加载失败，点击重试") { attempt++ }
            }
            else -> LoadingState()
        }
    }
    MeetingEntryDialogs(entry)
}

/** 会议入口：守卫（通话中、麦克风权限）、请求、错误码的处理与"已在其他会议中"的确认。 */
class MeetingEntryState(
    val account: AccountSession,
    val context: Context,
    val busy: androidx.compose.runtime.MutableState<Boolean>,
    val inOther: androidx.compose.runtime.MutableState<Triple<Any?, Any?, Any?>?>,
    val done: State<(Boolean) -> Unit>,
    private val askMic: (() -> Unit) -> Unit,
    private val launch: (suspend () -> Unit) -> Unit,
) {
    /** 按会议 id 加入。 */
    fun joinById(id: Long) {
        attempt(id) { replace ->
            joinMeetingById(account, id, account.meetingPrefs, CameraOnCheck(account.meetingPrefs, context), replace)
        }
    }

    /** 按日程加入。 */
    fun joinByEvent(eventId: Long) {
        attempt(0L) { replace ->
            joinMeetingByEvent(account, eventId, account.meetingPrefs, CameraOnCheck(account.meetingPrefs, context), mutableStateOf(null), replace)
        }
    }

    /** 通话中不进会；先要麦克风权限，再发请求。 */
    fun attempt(droppedId: Long, block: suspend (Boolean) -> Unit) {
        // While a request is in flight, further taps do nothing. busy is set below and handed to
        // runMeetingRequest along with the other state.
        if (busy.value) return
        // An active call stops the attempt before any permission prompt appears.
        if (account.calls.active) {
            Toasts.show("你正在通话中，请先结束通话")
            return
        }
        // Everything after this waits for the microphone check. If the permission has to be
        // requested and is denied, busy is never set and no request is sent.
        askMic {
            busy.value = true
            // The first run passes replace false, the caller's droppedId and a predicate that
            // always returns false; the rerun in replace differs in exactly these three. The
            // launch goes into the page's coroutine scope, so leaving the page cancels the
            // request.
            launch { runMeetingRequest(block, false, droppedId, { false }, account, context, done, inOther, busy) }
        }
    }

    /** "已在其他会议中"确认后：离开那场并加入这场。 */
    @Suppress("UNCHECKED_CAST")
    fun replace() {
        // There is nothing to do when the confirm has already been cleared, for example by
        // dismissing it.
        val other = inOther.value ?: return
        // Clearing inOther first hides the dialog before the new request starts.
        inOther.value = null
        busy.value = true
        launch {
            // The stored Triple must hold the original block second and an (Int) -> Boolean third,
            // or these casts fail at runtime. The rerun sets replace to true and droppedId to 0,
            // and it does not repeat the call and microphone checks.
            runMeetingRequest(other.second as suspend (Boolean) -> Unit, true, 0L, other.third as (Int) -> Boolean, account, context, done, inOther, busy)
        }
    }
}

/**
 * The meeting entry of a page: the guarded join calls bundled as a [MeetingEntry]. The "in
 * another meeting" confirm is shown here, so every page that joins meetings gets it.
 */
@Composable
fun rememberMeetingEntry(account: AccountSession): MeetingEntry {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val inOther = remember { mutableStateOf<Triple<Any?, Any?, Any?>?>(null) }
    val done = rememberUpdatedState<(Boolean) -> Unit> { }
    // pending holds the step to run after the microphone prompt, because the launcher's result
    // arrives later in a separate callback.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val next = pending.value
        pending.value = null
        if (granted) next?.invoke() else Toasts.show("需要麦克风权限才能参加会议")
    }
    val pendingCamera = remember { mutableStateOf<(() -> Unit)?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val next = pendingCamera.value
        pendingCamera.value = null
        if (granted) next?.invoke() else Toasts.show("需要相机权限才能开启摄像头")
    }
    // The key is account, so the state, together with the launchers, context and scope it
    // captured, stays the same across recompositions. A new account builds a new state.
    val state = remember(account) {
        MeetingEntryState(account, context, busy, inOther, done, { next ->
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                next()
            } else {
                pending.value = next
                mic.launch(Manifest.permission.RECORD_AUDIO)
            }
        }, { block -> scope.launch { block() } })
    }
    // The confirm dialog is driven by inOther: confirming reruns the request through replace, and
    // dismissing only clears it.
    if (inOther.value != null) {
        AskDialog(
            title = "你正在另一场会议中",
            body = "离开当前会议并加入这场会议？",
            confirm = "离开并加入",
            onConfirm = { state.replace() },
            onDismiss = { inOther.value = null },
        )
    }
    // The MeetingEntry lambdas are, in order: join by id, join by event, the guarded attempt, the
    // camera guard and a busy reader. They are remembered on state, so the page keeps one
    // instance.
    return remember(state) {
        MeetingEntry(
            { id -> state.joinById(id) },
            { id -> state.joinByEvent(id) },
            { id, block -> @Suppress("UNCHECKED_CAST") state.attempt(id, block as suspend (Boolean) -> Unit) },
            { next ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    next.invoke()
                } else {
                    pendingCamera.value = { next.invoke() }
                    camera.launch(Manifest.permission.CAMERA)
                }
            },
            { busy.value },
        )
    }
}

/** Runs [block] through the entry's guard ([MeetingEntry.attempt] takes it as a plain Function2). */
@Suppress("UNCHECKED_CAST")
fun MeetingEntry.tryJoin(droppedId: Long, block: suspend (Boolean) -> Unit) {
    // At runtime a suspend (Boolean) -> Unit is a Function2 that also takes a Continuation, so
    // this cast holds. rememberMeetingEntry casts it back before calling attempt.
    attempt.invoke(droppedId, block as Function2<Boolean, Continuation<Unit>, Any?>)
}

/** The busy mask while an entry's request runs. */
@Composable
fun MeetingEntryDialogs(entry: MeetingEntry) {
    // busy is a MutableState read here during composition, so the mask appears and disappears as
    // busy changes.
    if (entry.busy.invoke()) BusyMask()
}
