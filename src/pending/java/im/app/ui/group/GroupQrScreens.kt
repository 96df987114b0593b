/*
 * Turns a group invite code into a preview that the user can join, and builds a list row that
 * opens the group QR code. GroupJoinScreen loads the preview in a LaunchedEffect and folds the
 * result into a Fetch state. Its body then draws one of three branches from that state: loading,
 * failure with an optional retry, or the preview. Joining is handed to joinGroup, which gets the
 * alive array and a setter for the joining flag. While that flag is true, the join button is
 * disabled and a busy mask covers the screen.
 */
package im.app.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.BusyMask
import im.app.ui.components.GroupAvatarOf
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.TextLink
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.GroupQr

// The group join screen, which loads the QR preview and offers a join button,
// and the row that opens the group QR code.

@Composable
fun GroupJoinScreen(
    session: AccountSession,
    code: String,
    onBack: () -> Unit,
    openChat: (String) -> Unit,
) {
    val c = LocalImColors.current
    // This counter is a key of the load effect below, so bumping it from the retry link starts the
    // fetch again.
    var retry by remember { mutableIntStateOf(0) }
    var loadState by remember { mutableStateOf<Fetch>(Fetch.Loading) }
    var joining by remember { mutableStateOf(false) }
    // Cleared when the screen leaves composition so late join results are ignored.
    val alive = remember { booleanArrayOf(true) }
    // Keyed on Unit, so it runs once per entry into composition. Because the array is passed to
    // joinGroup by reference, the flag it flips on dispose is the same one joinGroup holds.
    DisposableEffect(Unit) {
        onDispose { alive[0] = false }
    }
    // A new code or retry value cancels the running load and starts a fresh one. Setting Loading
    // first makes a retry show the spinner again instead of the old error.
    LaunchedEffect(code, retry) {
        loadState = Fetch.Loading
        val r = runCatching { Repositories.from(session).groupPreview(code) }
        // A null preview becomes Failed(-1), the same as a retryable failure. A thrown error takes
        // its code from GroupQr.failCode and is logged unless the session reports it as a
        // dead-session error.
        loadState = r.fold(
            onSuccess = { v -> if (v == null) Fetch.Failed(-1) else Fetch.Done(v) },
            onFailure = { t ->
                if (!session.isSessionDead(t)) GroupQrLog.loadFailed(t)
                Fetch.Failed(GroupQr.failCode(t))
            },
        )
    }
    Column(
        Modifier.fillMaxSize().background(c.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        SecondaryAppBar("加入群聊", onBack)
        when (val s = loadState) {
            Fetch.Loading -> LoadingState()
            is Fetch.Failed -> Column(
                Modifier.fillMaxSize().padding(horizontal = 40.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ImIcon(R.drawable.ic_qr_code_2, c.text5, size = 48.dp)
                Spacer(Modifier.height(16.dp))
                Text(
                    GroupQr.joinError(s.code, ""),
                    style = ImType.panel, color = c.text2, textAlign = TextAlign.Center,
                )
                // Only negative codes offer a retry. A null preview gives -1 and shows the link,
                // while a non-negative code from failCode does not.
                if (s.code < 0) {
                    Spacer(Modifier.height(16.dp))
                    TextLink("重试", onClick = { retry++ })
                }
                Spacer(Modifier.height(80.dp))
            }
            is Fetch.Done -> {
                val p = s.value
                Column(
                    Modifier.fillMaxSize().padding(horizontal = PAGE_GUTTER),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(56.dp))
                    GroupAvatarOf(p.avatarMembers.map { it.avatar }, size = 72.dp)
                    Spacer(Modifier.height(16.dp))
                    // A positive count is added in full-width parentheses, so a name A with 12
                    // members reads A（12）. A count of zero or less shows the bare name.
                    val nameText = if (p.memberCount > 0) {
                        "${p.name}（${p.memberCount}）"
                    } else {
                        p.name
                    }
                    Text(
                        nameText,
                        style = ImType.title,
                        color = c.text,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    // If the sharer's name is empty or only whitespace, the generic member label
                    // is used instead.
                    Text(
                        "${p.sharer.name.ifBlank { "群成员" }} 邀请你加入群聊",
                        style = ImType.caption, color = c.text3,
                        textAlign = TextAlign.Center,
                    )
                    // The weighted spacer takes the free height, which pushes the button down to
                    // sit 72dp above the bottom.
                    Spacer(Modifier.weight(1f))
                    // The joining check in onClick also stops a click that arrives before
                    // recomposition has applied enabled = false, so one preview cannot start two
                    // joins.
                    PrimaryButton(
                        "加入群聊",
                        onClick = {
                            if (joining) return@PrimaryButton
                            joinGroup(session, code, p, alive, setJoining = { joining = it }, openChat = openChat)
                        },
                        modifier = Modifier.width(220.dp),
                        height = 44.dp,
                        enabled = !joining,
                    )
                    Spacer(Modifier.height(72.dp))
                }
            }
        }
    }
    // The mask is placed after the Column so it draws over the whole screen, app bar included.
    if (joining) BusyMask()
}

@Composable
fun GroupQrRow(onClick: () -> Unit) {
    val c = LocalImColors.current
    Column(verticalArrangement = Arrangement.Top) {
        // Because clickable comes before padding, the tap target covers the full row width,
        // gutters included, at ROW_HEIGHT.
        Row(
            Modifier.fillMaxWidth().height(ROW_HEIGHT)
                .clickable(onClick = onClick)
                .padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("群二维码", modifier = Modifier.weight(1f), style = ImType.panel, color = c.text)
            ImIcon(R.drawable.ic_qr_code_2, c.text3, size = 18.dp)
            ImIcon(R.drawable.ic_chevron_right, c.text5, size = 18.dp,
                modifier = Modifier.padding(start = 4.dp))
        }
        // The divider sits outside the clickable Row, so it is not part of the tap target.
        RowDivider()
    }
}
