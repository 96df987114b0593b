/*
 * The call entries of a chat: the banner over a group chat while a group call runs in it (tap to
 * join), and the starter the chat's call actions go through, which asks for the microphone (and
 * camera for video) first and, in a group, lets the caller pick whom to ring.
 */
package im.app.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.NameResolver

/** Shown over group chat [cid] while a group call runs there; tapping asks to join it. */
@Composable
fun GroupCallBanner(session: AccountSession, cid: Long, resolver: NameResolver) {
    val colors = LocalImColors.current
    val calls = session.calls
    val board by calls.board.collectAsState()
    val current by calls.state.collectAsState()
    val asking = remember { mutableStateOf(false) }
    LaunchedEffect(cid) { refreshGroupCallBanner(session, cid) }
    val call = board.calls[cid] ?: return
    val joined = CardUi.joined(call)
    // This device is already in that call: the banner only leads back to the call screen.
    val mine = current?.callId == call.callId
    val text = when {
        mine -> "你正在群${CardUi.mediaName(call.media)}中（${joined.size}人）"
        joined.size == 1 -> "${resolver.name(joined[0])}正在群${CardUi.mediaName(call.media)}中"
        else -> "${joined.size}人正在群${CardUi.mediaName(call.media)}中"
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp).background(colors.surfaceSoft).clickable {
            if (mine) calls.showCallScreen() else asking.value = true
        }.padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(if (call.media == "video") R.drawable.ic_videocam else R.drawable.ic_call, colors.accent, 16.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), color = colors.text2, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        ImIcon(R.drawable.ic_chevron_right, colors.text4, 16.dp)
    }
    if (asking.value) {
        AskDialog(
            "加入群${CardUi.mediaName(call.media)}",
            "加入后，通话中的成员都能听到你的声音",
            "加入",
            { asking.value = false; calls.join(call) },
            { asking.value = false },
        )
    }
}

/**
 * The chat's call starter: (cid, peerId, media). A 1:1 chat rings the peer; a group chat (no
 * peer) first picks the members to ring. The microphone, and for video the camera, are asked for
 * before anything starts; without the microphone nothing starts.
 */
@Composable
fun rememberCallStarter(session: AccountSession): (Long?, Long?, String) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val picking = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val next = pending.value
        pending.value = null
        val mic = result[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (mic) next?.invoke() else Toasts.show("需要麦克风权限才能通话")
    }
    picking.value?.let { (cid, media) ->
        CallMemberPickerSheet(
            session, cid, "选择成员", emptySet(), 9,
            onDismiss = { picking.value = null },
            onConfirm = { ids ->
                picking.value = null
                if (ids.isNotEmpty()) session.calls.startGroup(cid, media, ids)
            },
        )
    }
    return remember(session) {
        { cid, peerId, media ->
            val go = {
                if (cid != null) {
                    if (peerId != null && peerId > 0L) session.calls.start(cid, peerId, media)
                    else picking.value = cid to media
                }
            }
            val wanted = listOf(Manifest.permission.RECORD_AUDIO) +
                (if (media == "video") listOf(Manifest.permission.CAMERA) else emptyList())
            val needed = wanted.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            if (needed.isEmpty()) go() else {
                pending.value = go
                permissions.launch(needed.toTypedArray())
            }
        }
    }
}
