/*
 * The call screen shown by CallActivity. It follows the account's CallManager state: a 1:1 call
 * shows the peer (or the two video views), a group call shows the tile grid with an invite
 * button, and the controls at the bottom change with the phase (incoming: reject / accept / accept
 * as audio; dialling: cancel; connected: camera, flip, switch, mute, hang up, speaker). The accept
 * request of the notification (acceptRequest) accepts once the microphone (and the camera for
 * video) is allowed. The screen closes itself when the call is gone; minimizing goes home.
 */
package im.app.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import com.tencent.rtmp.ui.TXCloudVideoView
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.NameResolver
import im.core.protocol.CallParticipant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/** 通话页。 */
@Composable
fun CallScreen(session: AccountSession, acceptRequest: StateFlow<Long>, goHome: () -> Unit) {
    val calls = session.calls
    val current by calls.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val onClose = remember(context) { { (context as? Activity)?.finish(); Unit } }
    LaunchedEffect(current == null) { callScreenCloseEffect(current, onClose) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        CallPermissionHandler(context, calls, 0)(it)
    }
    val audioPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        CallPermissionHandler(context, calls, 1)(it)
    }
    val requested by acceptRequest.collectAsStateWithLifecycle()
    val acceptAt = remember { mutableStateOf(0L) }
    LaunchedEffect(requested) {
        acceptAt.value = requested
        callScreenAcceptEffect(calls, acceptAt, context, permissions, calls.state.value)
    }
    val ui = current ?: return
    val actions = remember(calls, context) {
        CallActions(
            accept = { accept(context, calls, permissions, calls.state.value) },
            acceptAudio = CallScreenActionsLambda(context, calls, audioPermissions),
            camera = { calls.toggleCamera() },
            switchMedia = { video -> calls.switchMedia(if (video) "video" else "audio") },
            minimize = goHome,
        )
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF141413))) {
        if (ui.group) GroupCallContent(session, calls, ui, actions) else SingleCallContent(calls, ui, actions)
    }
}

/** 1:1 通话：视频时对方画面铺满、本地画面在右上角；否则显示对方头像与状态。 */
@Composable
private fun SingleCallContent(manager: CallManager, ui: CallManager.Ui, actions: CallActions) {
    val showVideo = ui.video && ui.phase != CallManager.Phase.INCOMING && ui.phase != CallManager.Phase.ENDED
    Box(Modifier.fillMaxSize()) {
        if (showVideo) {
            val ctx = LocalContext.current
            val local = remember { TXCloudVideoView(ctx) }
            val remote = remember { TXCloudVideoView(ctx) }
            DisposableEffect(manager) {
                manager.localView = local
                manager.remoteView = remote
                manager.applyVideo()
                onDispose {
                    if (manager.localView === local) manager.localView = null
                    if (manager.remoteView === remote) manager.remoteView = null
                    manager.applyVideo()
                }
            }
            AndroidView({ remote }, Modifier.fillMaxSize())
            if (!ui.cameraOff) {
                AndroidView(
                    { local },
                    Modifier.statusBarsPadding().padding(top = 56.dp, end = 12.dp).size(96.dp, 160.dp)
                        .clip(RoundedCornerShape(8.dp)).align(Alignment.TopEnd),
                )
            }
        }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                MinimizeButton(actions.minimize)
            }
            if (!showVideo || !ui.remoteVideo) {
                Spacer(Modifier.height(48.dp))
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(ui.peerName, ui.peerId, 96.dp)
                    Spacer(Modifier.height(16.dp))
                    Text(ui.peerName, color = Color.White, style = ImType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(8.dp))
                    ControlLabel(statusText(ui))
                }
            } else {
                StatusText(ui, Modifier.padding(horizontal = 16.dp))
            }
            Spacer(Modifier.weight(1f))
            Controls(manager, ui, actions)
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** 群通话：成员宫格、邀请入口与控制区。 */
@Composable
fun GroupCallContent(session: AccountSession, manager: CallManager, ui: CallManager.Ui, actions: CallActions) {
    val users by session.users.collectAsStateWithLifecycle()
    val names = remember(users) { NameResolver { id -> users[id]?.name ?: id.toString() } }
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            MinimizeButton(actions.minimize)
            Text(
                "群${CardUi.mediaName(ui.media)}",
                color = Color.White, style = ImType.head, modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            if (ui.phase != CallManager.Phase.INCOMING && ui.phase != CallManager.Phase.ENDED && ui.callId != 0L) {
                Box(Modifier.size(48.dp).clickable { picking = true }, contentAlignment = Alignment.Center) {
                    ImIcon(R.drawable.ic_person_add, Color.White, 24.dp)
                }
            }
        }
        if (ui.phase == CallManager.Phase.INCOMING) {
            Spacer(Modifier.height(48.dp))
            GroupIncoming(ui.callId, ui, names, manager, actions)
            Spacer(Modifier.weight(1f))
        } else {
            Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp)) {
                CallGrid(manager, ui, ui.videoUsers.size.toLong(), names)
            }
            StatusText(ui, Modifier.padding(horizontal = 16.dp))
        }
        Controls(manager, ui, actions)
        Spacer(Modifier.height(32.dp))
    }
    if (picking) {
        CallMemberPickerSheet(
            session, ui.cid, "邀请成员",
            ui.participants.filter { CardUi.busy(it.state) }.map { it.userId }.toSet(), 9,
            onDismiss = { picking = false },
            onConfirm = { ids -> manager.invite(ids) },
        )
    }
}

/** 群通话来电：邀请人头像、名字与状态。 */
@Composable
fun GroupIncoming(callId: Long, ui: CallManager.Ui, resolveName: NameResolver, manager: CallManager, actions: CallActions) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(ui.peerName, ui.peerId, 96.dp)
        Spacer(Modifier.height(16.dp))
        Text(ui.peerName, color = Color.White, style = ImType.title)
        Spacer(Modifier.height(8.dp))
        ControlLabel(statusText(ui))
    }
}

/** 群通话宫格：仍在通话（振铃或已加入）的成员，每人一格。 */
@Composable
fun CallGrid(manager: CallManager, ui: CallManager.Ui, activeVideoCount: Long, resolveName: NameResolver) {
    val members = ui.participants.filter { CardUi.busy(it.state) }
    val cols = if (members.size <= 1) 1 else if (members.size <= 4) 2 else 3
    Layout(
        content = { members.forEach { CallTile(manager, ui, it, resolveName.name(it.userId)) } },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = CallGridMeasurePolicy(cols),
    )
}

/** 一个成员格：开着视频时画视频，否则头像；振铃中的成员标注"等待接听"。 */
@Composable
fun CallTile(manager: CallManager, ui: CallManager.Ui, participant: CallParticipant, name: String) {
    val id = participant.userId
    val video = if (id == manager.selfId) !ui.cameraOff else id in ui.videoUsers
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(TILE_RADIUS)).background(Color(0xFF262624))) {
        if (video) {
            TileVideo(manager, id)
        } else {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(name, id, 56.dp)
            }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (id in ui.speaking) ImIcon(R.drawable.ic_mic, Color(0xFF2BAD6E), 14.dp)
            Text(
                if (participant.state == "ringing") "$name · 等待接听" else name,
                color = Color.White, style = ImType.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 成员格里的视频视图：交给 CallManager 绑定。 */
@Composable
fun TileVideo(manager: CallManager, id: Long) {
    val ctx = LocalContext.current
    val view = remember(id) { TXCloudVideoView(ctx) }
    DisposableEffect(manager, id) {
        manager.tileViews[id] = view
        manager.applyVideo()
        onDispose {
            if (manager.tileViews[id] === view) manager.tileViews.remove(id)
            manager.applyVideo()
        }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}

/** 控制区：按阶段显示接听/取消/通话中的按钮。 */
@Composable
fun Controls(manager: CallManager, ui: CallManager.Ui, actions: CallActions) {
    val colors = LocalImColors.current
    val green = Color(0xFF2BAD6E)
    when (ui.phase) {
        CallManager.Phase.INCOMING -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RoundButton(R.drawable.ic_call_end, "拒绝", colors.danger, Color.White, remember(manager) { CallManagerLambda0(manager, 2) })
            if (ui.video && !ui.group) RoundButton(R.drawable.ic_call, "语音接听", Color(0x33FFFFFF), Color.White, actions.acceptAudio)
            RoundButton(if (ui.video) R.drawable.ic_videocam_fill else R.drawable.ic_call, "接听", green, Color.White, actions.accept)
        }
        CallManager.Phase.ENDED -> Unit
        else -> Column(Modifier.fillMaxWidth()) {
            val connected = ui.phase == CallManager.Phase.CONNECTED
            if (ui.video || ui.group) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    ToggleButton(
                        if (ui.cameraOff) R.drawable.ic_videocam_off else R.drawable.ic_videocam,
                        if (ui.cameraOff) "摄像头已关" else "摄像头", ui.cameraOff, onClick = actions.camera,
                    )
                    ToggleButton(R.drawable.ic_cameraswitch, "翻转", false, !ui.cameraOff, remember(manager) { CallManagerLambda0(manager, 3) })
                    if (!ui.group) ToggleButton(R.drawable.ic_call, "切到语音", false, connected) { actions.switchMedia(false) }
                }
                Spacer(Modifier.height(24.dp))
            } else if (connected) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    ToggleButton(R.drawable.ic_videocam, "切到视频", false) { actions.switchMedia(true) }
                }
                Spacer(Modifier.height(24.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                ToggleButton(if (ui.muted) R.drawable.ic_mic_off else R.drawable.ic_mic, if (ui.muted) "已静音" else "麦克风", ui.muted, onClick = remember(manager) { CallManagerLambda0(manager, 4) })
                RoundButton(R.drawable.ic_call_end, if (connected) "挂断" else "取消", colors.danger, Color.White, remember(manager) { CallManagerLambda0(manager, 5) })
                ToggleButton(R.drawable.ic_volume_up, "免提", ui.speaker, onClick = remember(manager) { CallManagerLambda0(manager, 6) })
            }
        }
    }
}

/** Width of one control slot in the rows of the control area. */
val CONTROL_COLUMN = 80.dp

/** Corner radius of a member tile in the group call grid. */
val TILE_RADIUS = 6.dp

/** 圆形开关按钮：[active] 时白底。 */
@Composable
fun ToggleButton(@DrawableRes icon: Int, label: String, active: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(CONTROL_COLUMN)) {
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(if (active) Color.White else Color(0x33FFFFFF))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            ImIcon(icon, if (active) Color(0xFF141413) else Color.White.copy(alpha = if (enabled) 1f else 0.4f), 26.dp)
        }
        Spacer(Modifier.height(8.dp))
        ControlLabel(label)
    }
}

/** 大圆按钮（接听、挂断）。 */
@Composable
fun RoundButton(@DrawableRes icon: Int, text: String, color: Color, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(80.dp).clickable(onClick = onClick)) {
        Box(Modifier.size(68.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            ImIcon(icon, tint, 30.dp)
        }
        Spacer(Modifier.height(8.dp))
        ControlLabel(text)
    }
}

@Composable
fun ControlLabel(label: String) {
    Text(label, color = Color.White.copy(alpha = 0.8f), style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** 缩小通话：回到应用，通话以浮窗继续。 */
@Composable
fun MinimizeButton(onClick: () -> Unit) {
    Box(Modifier.size(48.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        ImIcon(R.drawable.ic_expand_more, Color.White, 28.dp)
    }
}

/** 邀请成员的选择面板：候选为会话 [cid] 所在群的成员。 */
@Composable
fun CallMemberPickerSheet(
    session: AccountSession,
    cid: Long,
    title: String,
    inCall: Set<Long>,
    maxCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (List<Long>) -> Unit,
) {
    val colors = LocalImColors.current
    val users by session.users.collectAsStateWithLifecycle()
    val names = remember(users) { NameResolver { id -> users[id]?.name ?: id.toString() } }
    // Members are kept by the group's id, which the chat's conversation holds; they are fetched when stale.
    val groupId = remember(cid) { mutableLongStateOf(0L) }
    LaunchedEffect(cid) {
        groupId.longValue = session.db.conversations.get(cid)?.groupId ?: 0L
        loadGroupMembers(groupId, session)
    }
    val members by remember(groupId.longValue) { session.db.groups.observeMembers(groupId.longValue) }.collectAsStateWithLifecycle(emptyList())
    val selected = remember { mutableStateOf(emptyList<Long>()) }
    val query = remember { mutableStateOf("") }
    val candidates = members.map { it.userId }.filter { it != session.userId }
        .filter { query.value.isBlank() || names.name(it).contains(query.value.trim(), ignoreCase = true) }
    val content = CallMemberPickerSheetContent(candidates, inCall, names, colors, (maxCount - inCall.size).coerceAtLeast(0), title, onConfirm, selected, query)
    ImBottomSheet(onDismiss = onDismiss) { sheet -> with(content) { invoke(sheet) } }
}

/** 状态行：在 [modifier] 里显示状态文案。 */
@Composable
fun StatusText(ui: CallManager.Ui, modifier: Modifier) {
    Box(modifier) { ControlLabel(statusText(ui)) }
}

/** 状态文案：等待接听、连接中、通话时长或结束原因。 */
@Composable
private fun statusText(ui: CallManager.Ui): String {
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(ui.connectedAt) {
        while (ui.connectedAt > 0L) {
            now = SystemClock.elapsedRealtime()
            delay(500L)
        }
    }
    return when (ui.phase) {
        CallManager.Phase.STARTING, CallManager.Phase.OUTGOING -> if (ui.group) "等待成员接听…" else "等待对方接听…"
        CallManager.Phase.INCOMING -> if (ui.group) "邀请你加入群${CardUi.mediaName(ui.media)}" else "邀请你${CardUi.mediaName(ui.media)}"
        CallManager.Phase.ACCEPTING, CallManager.Phase.CONNECTING -> "连接中…"
        CallManager.Phase.CONNECTED -> if (ui.weakNetwork) "网络不佳" else CardUi.duration(now - ui.connectedAt)
        CallManager.Phase.ENDED -> ui.hint ?: "通话结束"
    }
}

/** 接听：麦克风（视频时还有摄像头）已允许就接听，否则先申请缺少的权限。 */
internal fun accept(
    context: Context,
    calls: CallManager,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    current: CallManager.Ui?,
) {
    fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
    val wanted = listOf(Manifest.permission.RECORD_AUDIO) +
        (if (current?.video == true || current?.group == true) listOf(Manifest.permission.CAMERA) else emptyList())
    val needed = wanted.filterNot(::granted)
    if (needed.isEmpty()) calls.accept(!granted(Manifest.permission.CAMERA), false)
    else permissions.launch(needed.toTypedArray())
}

/** Accepts the call once the microphone (and, on Android 12+, Bluetooth) permissions are granted; otherwise requests the missing ones. */
internal class CallScreenActionsLambda(val context: Context, val calls: CallManager, val micForAudio: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>) : Function0<Unit> {
    override fun invoke() {
        // RECORD_AUDIO is always checked; BLUETOOTH_CONNECT is added only on API 31 and later,
        // where it is a runtime permission.
        val needed = listOf(Manifest.permission.RECORD_AUDIO)
            .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED } +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) listOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyList())
        // If anything is missing, this call only launches the permission request and never
        // accepts.
        if (needed.isEmpty()) calls.accept(true, true)
        else {
            val launcher = micForAudio
            launcher.launch(needed.toTypedArray())
        }
    }
}
