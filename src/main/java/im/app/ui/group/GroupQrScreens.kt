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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.media.MediaFiles
import im.app.ui.components.GroupAvatar
import im.app.ui.components.QrCode
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Spinner
import im.app.ui.group.Fetch
import im.app.ui.theme.ImRadius
import im.data.network.GroupEntryApi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import im.app.ui.components.rememberStorageGate
import kotlinx.coroutines.launch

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
    val loadState = remember { mutableStateOf<Fetch<GroupEntryApi.QrPreview>>(Fetch.Loading) }
    val joining = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A member of the group goes straight to its chat.
    val openGroup: (Long) -> Unit = { cid -> openChat(cid.toString()) }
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
        loadQrPreview(session, code, loadState, openGroup)
    }
    Column(
        Modifier.fillMaxSize().background(c.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        SecondaryAppBar("加入群聊", onBack)
        when (val s = loadState.value) {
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
                // Only negative codes (no answer from the server) offer a retry.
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
                    GroupAvatarOf(ArrayList(p.avatarMembers.map { it.avatar }), size = 72.dp)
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
                            if (joining.value) return@PrimaryButton
                            joining.value = true
                            scope.launch { joinQrGroup(session, alive, openGroup, p, code, joining) }
                        },
                        modifier = Modifier.width(220.dp),
                        heightDp = 44.dp,
                        enabled = !joining.value,
                    )
                    Spacer(Modifier.height(72.dp))
                }
            }
        }
    }
    // The mask is placed after the Column so it draws over the whole screen, app bar included.
    if (joining.value) BusyMask()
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

/*
 * Shows a group's QR card (avatar, name, QR image and an expiry caption) and lets the user save
 * that card as an image. The group row is observed from the local database, while the QR ticket is
 * fetched by loadGroupQr, which runs again each time the retry counter changes. The fetch state
 * drives the QR box: a spinner, an error message with a retry link, or the code itself. On every
 * draw, the card's drawing is recorded into a graphics layer; the save button turns that layer
 * into a bitmap, hands it to media, and shows a busy mask until the save finishes.
 */
// group QR

@Composable
fun GroupQrScreen(session: AccountSession, groupId: Long, media: MediaFiles, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // The capture and save happen only inside the block passed to save, never directly in the
    // click handler.
    val save = rememberStorageGate()
    // Read during composition and passed through to saveImage as its directory argument.
    val cacheDir = LocalContext.current.cacheDir
    // Keyed on groupId, so a new id gets a new flow. The value is null until the first emission,
    // so GroupAvatar and the name text must accept a null group.
    val group by remember(groupId) { session.db.groups.observe(groupId) }.collectAsStateWithLifecycle(null)

    // It is only ever incremented, and its sole job is to be a key of the LaunchedEffect, so each
    // increment reruns the load.
    var retry by remember { mutableIntStateOf(0) }
    // Starts as Loading. It is not reset to Loading before a retry, so the failed view stays
    // visible until the new result replaces it.
    val fetchState = remember { mutableStateOf<Fetch<*>>(Fetch.Loading) }
    val fetch = fetchState.value

    // load the group's qr ticket on open and again on every retry
    LaunchedEffect(groupId, retry) { loadGroupQr(groupId, fetchState, session) }

    // True only while a save coroutine runs, and it decides whether BusyMask is shown below.
    val busy = remember { mutableStateOf(false) }

    // graphics-layer capture of the card for the save path
    val qrLayer = rememberGraphicsLayer()

    Column(Modifier.fillMaxSize().background(colors.surfaceSunk)) {
        Box(Modifier.fillMaxWidth().background(colors.surface)) {
            SecondaryAppBar("群二维码", onBack)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // the card is what gets captured for saving
            Column(
                Modifier
                    .fillMaxWidth()
                    .drawWithContent {
                        // Recording here, ahead of the clip, border, background and padding
                        // modifiers, captures the whole styled card. Drawing the layer back keeps
                        // the card visible on screen, and because this runs on every draw, the
                        // layer holds the latest frame for toImageBitmap.
                        qrLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(qrLayer)
                    }
                    .clip(RoundedCornerShape(ImRadius.card))
                    .border(1.dp, colors.border, RoundedCornerShape(ImRadius.card))
                    .background(colors.surface)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GroupAvatar(group, size = 48.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        group?.name.orEmpty(),
                        style = ImType.head,
                        color = colors.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(20.dp))
                Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                    // Copied into f so the smart cast to Failed or Done holds while code or value
                    // is read.
                    when (val f = fetch) {
                        Fetch.Loading -> Spinner(20.dp, colors.text4)
                        is Fetch.Failed -> Column(
                            Modifier,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Three codes get their own messages: 1004 says "too frequent", 4001
                            // says "no longer in the group" and 5001 says "group unavailable". Any
                            // other negative code gets the network-unavailable text, and any other
                            // non-negative code gets the generic failure text; for example, -1
                            // shows the network message and 500 the generic one.
                            val msg = when (f.code) {
                                1004 -> "操作太频繁，请稍后再试"
                                4001 -> "你已不在该群聊中"
                                5001 -> "该群聊已不可用"
                                else -> if (f.code < 0) "网络不可用，请稍后再试" else "二维码获取失败，请稍后再试"
                            }
                            Text(
                                msg,
                                style = ImType.caption,
                                color = colors.text3,
                                textAlign = TextAlign.Start,
                            )
                            Spacer(Modifier.height(12.dp))
                            // Incrementing retry restarts the LaunchedEffect above, which cancels
                            // any load still running.
                            TextLink("重新获取") { retry++ }
                        }
                        is Fetch.Done -> QrCode("imqr://group/${(f.value as GroupEntryApi.QrCode).code}", size = 240.dp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Null unless the fetch is Done with a non-null expiresAt. The epoch milliseconds
                // are converted to a date in the device's time zone, so the same instant can show
                // a different day in different zones.
                val expiry: LocalDate? = ((fetch as? Fetch.Done)?.value as? GroupEntryApi.QrCode)?.expiresAt?.let {
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
                }
                // When there is no expiry, a single space keeps the caption's line height in
                // place. A date of March 9 fills the sentence with month 3 and day 9.
                Text(
                    expiry?.let { "该二维码 7 天内（${it.monthValue} 月 ${it.dayOfMonth} 日前）有效，重新进入将更新" } ?: " ",
                    style = ImType.caption,
                    color = colors.text3,
                    textAlign = TextAlign.Start,
                )
            }

            Spacer(Modifier.height(24.dp))
            SecondaryButton("保存图片", {
                // capture the card and save it through the storage gate
                save {
                    // Saving proceeds only once the code is shown; while loading or failed, the
                    // tap does nothing inside the gate.
                    if (fetch is Fetch.Done) {
                        // Set before launch so the mask appears at once rather than after the
                        // coroutine starts.
                        busy.value = true
                        // saveGroupQr clears busy whether the save returns or throws.
                        scope.launch { saveGroupQr(qrLayer, media, groupId, cacheDir, busy) }
                    }
                }
            }, Modifier.width(200.dp))
        }
    }
    // Emitted after the screen content, and only while a save is running.
    if (busy.value) {
        BusyMask()
    }
}
