/*
 * The in-meeting screen shown by MeetingActivity. It follows the account's MeetingManager state:
 * the top bar (minimize, title, number and duration, leave/end), the join-request banner for the
 * host, the shared screen when someone shares, the video grid (or the pinned speaker with a strip
 * of the others), the self-share bar, and the bottom bar (mic, camera, share screen, members,
 * speaker, flip). The members sheet lists joined, waiting and requesting members with the host's
 * actions. A lost meeting shows the lost page instead.
 */
package im.app.meeting

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import com.tencent.rtmp.ui.TXCloudVideoView
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.Avatar
import im.app.ui.components.ImIcon
import im.app.ui.components.SheetAction
import im.app.ui.meeting.MeetingMembersSheet
import im.app.ui.container.ConversationInfo
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.ConversationPickerSheet
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.OrgMemberPickerSheet
import im.app.ui.me.DrawerConfirmAction
import im.app.ui.meeting.MeetingInvitePickerAction
import im.app.ui.meeting.ShareConfirmDialog
import im.app.ui.meeting.launchSharePick
import im.core.jsapi.OrgMemberChoice
import im.core.model.User
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.MeetingRules
import im.core.presentation.MeetingScreenShare
import kotlinx.coroutines.delay

/** 会议页。 */
@Composable
fun MeetingScreen(account: AccountSession, onClose: () -> Unit, onMinimize: (Boolean) -> Unit, openUser: (Long) -> Unit) {
    val meetings = account.meetings
    // state holds the manager's current meeting state and is collected only while the lifecycle is
    // at least STARTED. A null value means there is no meeting to show.
    val state by meetings.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The effect is keyed on whether state is null, so it restarts only when a meeting appears or
    // disappears, not on every state change. It runs after composition, so the early return on the
    // next line still has to guard the current frame.
    LaunchedEffect(state == null) { if (state == null) onClose() }
    // From here on current is non-null. With no meeting, this frame draws nothing while onClose is
    // pending.
    val current = state ?: return
    // This flag is remembered across recompositions and handed to MeetingScreenContent, which may
    // read and set it.
    val askOverlay = remember { mutableStateOf(false) }
    val users by account.users.collectAsStateWithLifecycle()
    // me is null until the signed-in user is in the users map. The name passed on is then an empty
    // string.
    val me = users[account.userId]
    // The content receives openUser typed as Any. This lambda casts the id back to Long, so every
    // id it is given must be a Long.
    MeetingScreenContent(
        context, onClose, current, account, meetings,
        { id -> openUser(id as Long) }, me?.name.orEmpty(), askOverlay,
    )
}

/** 会议中：顶栏、共享画面、宫格、底栏与成员面板。 */
@Composable
fun InMeeting(account: AccountSession, ui: MeetingManager.Ui, onMinimize: () -> Unit, openUser: (Any) -> Unit) {
    val meetings = account.meetings
    val context = LocalContext.current
    // now is a wall-clock timestamp. TopBar subtracts the meeting's start time from it to show the
    // elapsed duration.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The ticker is keyed on meetingId, so a new meeting cancels and restarts it. The loop ends
    // only when InMeeting leaves composition and the effect's coroutine is cancelled. Each pass
    // updates now about once a second, which recomposes the top bar.
    LaunchedEffect(ui.meetingId) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // These three flags open the members sheet, the invite action sheet and the leave/end action
    // sheet below.
    var members by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These holders are passed by reference to the picker helpers, which set and clear them. Each
    // non-null value shows its matching sheet or dialog further down.
    val orgPick = remember { mutableStateOf<OrgMemberPickRequest?>(null) }
    val sharePicker = remember { mutableStateOf<ConversationPickRequest?>(null) }
    val shareConfirm = remember { mutableStateOf<List<ConversationInfo>?>(null) }
    val opening = remember { mutableStateOf(false) }
    // The camera permission result goes to CameraOrShareResultLambda with selector 0. The
    // screen-share launcher below forwards its activity result with selector 1.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        CameraOrShareResultLambda(meetings, 0)(it)
    }
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        CameraOrShareResultLambda(meetings, 1)(it)
    }
    // names maps each member's userId to display name. If two members share a userId, associate
    // keeps the later one.
    val names = ui.meeting.members.associate { it.userId to it.name }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // The top bar's leave/end button only opens the leave sheet; nothing is left until an
        // action in that sheet is picked.
        TopBar(account, ui, now, onMinimize) { leaving = true }
        // Only hosts compute requesters. For anyone else the list is empty, so the banner never
        // shows.
        val requesting = if (ui.isHost) MeetingRules.requesting(ui.meeting) else emptyList()
        // The banner needs at least one requester and bannerHidden false. For example, 3
        // requesters read "3 人申请入会".
        if (requesting.isNotEmpty() && !ui.bannerHidden) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF262624)).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${requesting.size} 人申请入会", color = Color.White, style = ImType.caption, modifier = Modifier.weight(1f))
                // 查看 opens the same members sheet as the bottom members button.
                BannerButton("查看", true) { members = true }
            }
        }
        // weight(1f) gives the stage all the height left after the top bar, banner, self-share bar
        // and bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Copying to a local val lets the null check smart-cast and keeps one value for both
            // lambdas below.
            val sharer = ui.sharer
            if (sharer != null) {
                // While someone shares, the shared screen replaces the grid. isHost is passed as
                // canStop, so only hosts get the stop button, and it stops that sharer. Tapping a
                // strip tile pins that member.
                ShareArea(meetings, ui, sharer, names, ui.selfId, ui.isHost, { meetings.stopOthersShare(sharer) }, { meetings.pin(it) })
            } else {
                GridArea(meetings, ui, names, ui.selfId)
            }
        }
        // The bar shows in every stage except IDLE. Only SHARING selects the "sharing" text; other
        // stages show the preparing text.
        if (ui.shareStage != MeetingScreenShare.Stage.IDLE) {
            SelfShareBar(ui.shareStage == MeetingScreenShare.Stage.SHARING) { MeetingManagerAction(meetings, 7)() }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // When muted, the icon is mic-off, the label offers unmute, and off=true paints the
            // icon red.
            BottomButton(if (ui.muted) R.drawable.ic_mic_off else R.drawable.ic_mic, if (ui.muted) "解除静音" else "静音", ui.muted) {
                MeetingManagerAction(meetings, 10)()
            }
            BottomButton(if (ui.cameraOn) R.drawable.ic_videocam else R.drawable.ic_videocam_off, if (ui.cameraOn) "关闭视频" else "开启视频", !ui.cameraOn) {
                // Turning the camera off never checks permission. Turning it on toggles directly
                // only if CAMERA is already granted; otherwise it requests the permission, and the
                // launcher's callback handles the answer.
                if (ui.cameraOn || androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    meetings.toggleCamera()
                } else {
                    cameraLauncher.launch(Manifest.permission.CAMERA)
                }
            }
            // In IDLE the button starts the share flow through the share launcher. In every other
            // stage, including preparing, it calls stopShare.
            BottomButton(R.drawable.ic_image, if (ui.shareStage == MeetingScreenShare.Stage.IDLE) "共享屏幕" else "停止共享", false) {
                if (ui.shareStage == MeetingScreenShare.Stage.IDLE) ShareActionLambda(meetings, shareLauncher, context)() else meetings.stopShare()
            }
            // The count uses MeetingRules.joined, so waiting and requesting members are not
            // included.
            BottomButton(R.drawable.ic_groups, "成员（${MeetingRules.joined(ui.meeting).size}）", false) { members = true }
            // Earpiece mode marks the button as off and paints it red.
            BottomButton(R.drawable.ic_volume_up, if (ui.speaker) "扬声器" else "听筒", !ui.speaker) { MeetingManagerAction(meetings, 9)() }
            BottomButton(R.drawable.ic_cameraswitch, "翻转", false) { MeetingManagerAction(meetings, 8)() }
        }
    }
    if (members) {
        // The sheet's invite callback closes the members sheet and opens the invite choices. Its
        // open-user callback ignores null ids.
        MeetingMembersSheet(account, { members = false }, { members = false; inviting = true }, { id -> if (id != null) openUser(id) })
    }
    if (inviting) {
        ActionSheet(onDismiss = { inviting = false }, actions = listOf(
            SheetAction("邀请成员", false) {
                // Joined ids are computed when the action is tapped, from the ui this composition
                // captured, and go into the picker options.
                val joined = MeetingRules.joined(ui.meeting).map { it.userId }.toSet()
                val request = OrgMemberPickRequest(OrgMemberChoice.Options("邀请成员", true, 100, false, 0, emptyList(), emptyList(), joined, 0L))
                orgPick.value = request
                // orgPick is set before the action runs, so OrgMemberPickerSheet below is visible
                // while MeetingInvitePickerAction waits. Its callback clears orgPick and, for a
                // non-null result, invites each picked user; every element must be a User because
                // of the cast. A null result invites nobody.
                scope.launch { MeetingInvitePickerAction({ users -> orgPick.value = null; if (users != null) meetings.invite(users.map { (it as User).userId }) }, request).run() }
            },
            SheetAction("分享到聊天", false) { launchSharePick(scope, sharePicker, {}, opening, account, shareConfirm) },
        ))
    }
    // The picker sheet's dismiss also clears orgPick, hiding it even if the action has not
    // reported yet.
    orgPick.value?.let { OrgMemberPickerSheet(account, it, emptyList(), false, {}) { orgPick.value = null } }
    sharePicker.value?.let { ConversationPickerSheet(account, it) { } }
    // Confirming runs DrawerConfirmAction with the chosen conversations and the shareConfirm
    // holder; dismissing clears the holder and hides the dialog.
    shareConfirm.value?.let { list -> ShareConfirmDialog(account, list, { DrawerConfirmAction(account, list, {}, shareConfirm, 8).invoke() }) { shareConfirm.value = null } }
    if (leaving) {
        // Hosts get a highlighted end-meeting action first. Every participant, host or not, gets
        // leave.
        val actions = buildList {
            if (ui.isHost) add(SheetAction("结束会议", true) { MeetingManagerAction(meetings, 4)() })
            add(SheetAction("离开会议", false) { MeetingManagerAction(meetings, 5)() })
        }
        ActionSheet(onDismiss = { leaving = false }, actions = actions)
    }
}

/** 顶栏：缩小、主题、会议号与时长、离开。 */
@Composable
fun TopBar(account: AccountSession, ui: MeetingManager.Ui, nowMs: Long, onMinimize: () -> Unit, onLeave: () -> Unit) {
    val colors = LocalImColors.current
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 48dp box gives the minimize icon a full touch target.
        Box(Modifier.size(48.dp).clickable(onClick = onMinimize), contentAlignment = Alignment.Center) {
            ImIcon(R.drawable.ic_expand_more, Color.White, 28.dp)
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(ui.meeting.title, color = Color.White, style = ImType.head, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A startedAt of 0 or less means not started, giving no duration. Negative gaps are
            // clamped to 0. Example: startedAt 10_000 and now 75_000 pass 65_000 ms to
            // CardUi.duration.
            val elapsed = if (ui.meeting.startedAt > 0L) CardUi.duration((nowMs - ui.meeting.startedAt).coerceAtLeast(0L)) else ""
            // The formatted number and either the reconnecting text or the elapsed time are joined
            // with " · ", after dropping empty parts. Before the start and while not reconnecting,
            // only the number shows.
            Text(
                listOf(CardUi.format(ui.meeting.meetingNo), if (ui.reconnecting) "正在重新连接…" else elapsed).filter { it.isNotEmpty() }.joinToString(" · "),
                color = Color.White.copy(alpha = 0.7f), style = ImType.small,
            )
        }
        Box(
            Modifier.padding(end = 8.dp).clip(RoundedCornerShape(6.dp)).background(colors.danger).clickable(onClick = onLeave)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            // Hosts see 结束 and others 离开; both open the same sheet through onLeave.
            Text(if (ui.isHost) "结束" else "离开", color = Color.White, style = ImType.label)
        }
    }
}

/** 宫格：有人被钉住或开了演讲者视图时大画面 + 小窗条，否则均分。 */
@Composable
fun GridArea(manager: MeetingManager, ui: MeetingManager.Ui, names: Map<Long, String>, selfTenant: Long) {
    val tiles = ui.tiles
    // A focus exists only with speaker view on or a pin set, and it is ui.presenter, which may
    // itself be null.
    val focus = if (ui.speakerView || ui.pinned != null) ui.presenter else null
    // With one tile or none, the focus layout is skipped and the plain grid shows, even when
    // pinned.
    if (focus != null && tiles.size > 1) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(4.dp)) {
                // Tapping the big tile clears both the pin and speaker view, which returns to the
                // grid on the next state.
                Tile(manager, ui, focus, names, selfTenant, MeetingEngine.Stream.BIG, true, false) { manager.pin(null); manager.setSpeakerView(false) }
            }
            // The strip lists every tile except the focused one; tapping pins that member instead.
            Strip(manager, ui, tiles.filter { it != focus }, names, selfTenant) { manager.pin(it) }
        }
    } else {
        // One column for 0 or 1 tile, two otherwise. For example, 5 tiles make rows of 2, 2 and 1,
        // and each row has weight 1 so the rows share the height equally.
        val cols = if (tiles.size <= 1) 1 else 2
        Column(Modifier.fillMaxSize().padding(4.dp)) {
            tiles.chunked(cols).forEach { row ->
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    row.forEach { id ->
                        Box(Modifier.weight(1f).fillMaxSize().padding(2.dp)) {
                            // With more than 4 tiles every tile asks for the SMALL stream,
                            // otherwise BIG. A tap pins the member, which switches to the focus
                            // layout.
                            Tile(manager, ui, id, names, selfTenant, if (tiles.size > 4) MeetingEngine.Stream.SMALL else MeetingEngine.Stream.BIG, true, false) { manager.pin(id) }
                        }
                    }
                    // A short last row gets a weighted spacer, so a lone tile keeps half the width
                    // instead of stretching.
                    if (row.size < cols) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** 小窗条：其余成员的小画面，点一下钉住。 */
@Composable
fun Strip(manager: MeetingManager, ui: MeetingManager.Ui, list: List<Long>, names: Map<Long, String>, selfTenant: Long, onPin: (Long) -> Unit) {
    // The 136dp height holds the 128dp tiles with a little room.
    LazyRow(Modifier.fillMaxWidth().height(136.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each entry is a fixed 96×128dp box that always asks for the SMALL stream.
        items(list) { id ->
            Box(Modifier.size(96.dp, 128.dp)) {
                Tile(manager, ui, id, names, selfTenant, MeetingEngine.Stream.SMALL, true, false) { onPin(id) }
            }
        }
    }
}

/** 一个成员格：开着摄像头时画视频，否则头像；角上显示名字与麦克风。 */
@Composable
fun Tile(
    mgr: MeetingManager,
    ui: MeetingManager.Ui,
    tenant: Long,
    names: Map<Long, String>,
    selfTenant: Long,
    size: MeetingEngine.Stream?,
    tap: Boolean,
    drag: Boolean,
    onTap: (() -> Unit)?,
) {
    // The own tile reads local flags; every other tile reads the sets in ui.
    val self = tenant == selfTenant
    // Own video follows the local camera flag; others show video only when their id is in videoOn.
    val video = if (self) ui.cameraOn else tenant in ui.videoOn
    // A missing or empty name falls back to the id as text; tenant 42 without a name shows "42".
    val name = names[tenant].orEmpty().ifEmpty { tenant.toString() }
    Box(
        Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0xFF262624))
            .then(if (tap && onTap != null) Modifier.clickable(onClick = onTap) else Modifier),
    ) {
        if (video) {
            val ctx = LocalContext.current
            // One TXCloudVideoView is kept per tenant across recompositions; a different tenant in
            // this slot gets a fresh view.
            val view = remember(tenant) { TXCloudVideoView(ctx) }
            // The binding is keyed on manager, tenant and stream size. On any change, or when
            // video turns off, onDispose first removes the view from mgr.views and reapplies
            // video, and then the view is bound again. A null size binds as BIG.
            DisposableEffect(mgr, tenant, size) {
                mgr.bindView(view, MeetingManager.ViewSlot(tenant, size ?: MeetingEngine.Stream.BIG))
                onDispose {
                    mgr.views.remove(view)
                    mgr.applyVideo()
                }
            }
            // The factory returns the remembered view, so the same view stays attached across
            // recompositions.
            AndroidView({ view }, Modifier.fillMaxSize())
        } else {
            Box(Modifier.align(Alignment.Center)) { Avatar(name, tenant, 56.dp) }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Own mic state comes from ui.muted. Others count as muted only when absent from both
            // audioOn and talking; being in either set shows the mic on.
            val muted = if (self) ui.muted else tenant !in ui.audioOn && tenant !in ui.talking
            // The mic icon is green while the tenant is in speaking and white otherwise.
            ImIcon(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic, if (tenant in ui.speaking) Color(0xFF2BAD6E) else Color.White, 14.dp)
            Spacer(Modifier.width(4.dp))
            // The own tile adds （我） after the name.
            Text(if (self) "$name（我）" else name, color = Color.White, style = ImType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 别人共享的屏幕（辅流）；主持人可停止。 */
@Composable
fun ShareArea(
    manager: MeetingManager,
    ui: MeetingManager.Ui,
    sharer: Long,
    names: Map<Long, String?>,
    selfTenant: Long,
    canStop: Boolean,
    onStop: () -> Unit,
    onPin: (Long?) -> Unit,
) {
    val ctx = LocalContext.current
    // The sharer's view is remembered per sharer and bound to the SUB stream, separate from any
    // grid tile views.
    val view = remember(sharer) { TXCloudVideoView(ctx) }
    // When the sharer changes, onDispose removes the old view and reapplies video before the new
    // one is bound.
    DisposableEffect(manager, sharer) {
        manager.bindView(view, MeetingManager.ViewSlot(sharer, MeetingEngine.Stream.SUB))
        onDispose {
            manager.views.remove(view)
            manager.applyVideo()
        }
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black)) {
            AndroidView({ view }, Modifier.fillMaxSize())
            Row(Modifier.align(Alignment.TopStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A sharer missing from names shows an empty name.
                Text("${names[sharer].orEmpty()} 正在共享屏幕", color = Color.White, style = ImType.caption)
                // The stop button appears only when canStop is true.
                if (canStop) {
                    Spacer(Modifier.width(8.dp))
                    BannerButton("停止共享", false, onStop)
                }
            }
        }
        // The strip shows all tiles, the sharer included. Null names become empty, and Tile then
        // shows the id instead.
        Strip(manager, ui, ui.tiles, names.mapValues { it.value.orEmpty() }, selfTenant) { onPin(it) }
    }
}

/** 自己在共享屏幕时的提示条。 */
@Composable
fun SelfShareBar(sharing: Boolean, onStop: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF2BAD6E)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // sharing picks the "sharing" text; false shows the preparing text. Both show the stop
        // button.
        Text(if (sharing) "你正在共享屏幕" else "正在准备共享…", color = Color.White, style = ImType.caption, modifier = Modifier.weight(1f))
        BannerButton("停止共享", false, onStop)
    }
}

/**
 * Primary buttons use the theme accent; the rest use a translucent white background.
 */
@Composable
fun BannerButton(text: String, primary: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(if (primary) colors.accent else Color(0x33FFFFFF))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text, color = Color.White, style = ImType.label)
    }
}

/**
 * off paints the icon red. The label is held to one line in a 60dp-wide column and cut with an
 * ellipsis.
 */
@Composable
fun BottomButton(@DrawableRes icon: Int, label: String, off: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(60.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        ImIcon(icon, if (off) Color(0xFFE5484D) else Color.White, 26.dp)
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.8f), style = ImType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 会议已断开：说明与返回。 */
@Composable
fun LostPage(account: AccountSession, ui: MeetingManager.Ui, onBack: () -> Unit) {
    // The page shows the disconnect message and meeting title; its back button calls onBack.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        ImIcon(R.drawable.ic_cloud_off, Color.White, 48.dp)
        Spacer(Modifier.height(16.dp))
        Text("网络连接已断开，你已离开会议", color = Color.White, style = ImType.head)
        Spacer(Modifier.height(8.dp))
        Text(ui.meeting.title, color = Color.White.copy(alpha = 0.7f), style = ImType.caption)
        Spacer(Modifier.height(24.dp))
        BannerButton("返回", true, onBack)
    }
}

/** 打开"显示在其他应用上层"的系统设置页。 */
fun Context.requestOverlayPermission() {
    // runCatching drops any failure to start the settings page. FLAG_ACTIVITY_NEW_TASK lets a
    // non-Activity context start it, and the package: URI points the page at this app.
    runCatching {
        startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
