/*
 * Shows a group's QR card (avatar, name, QR image and an expiry caption) and lets the user save
 * that card as an image. The group row is observed from the local database, while the QR ticket is
 * fetched by loadGroupQr, which runs again each time the retry counter changes. The fetch state
 * drives the QR box: a spinner, an error message with a retry link, or the code itself. On every
 * draw, the card's drawing is recorded into a graphics layer; the save button turns that layer
 * into a bitmap, hands it to media, and shows a busy mask until the save finishes.
 */
package kotlin.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.util.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.BusyMask
import im.app.ui.components.GroupAvatar
import im.app.ui.components.QrCode
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Spinner
import im.app.ui.components.TextLink
import im.app.ui.group.Fetch
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.data.network.GroupEntryApi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.rememberStorageGate
import kotlinx.coroutines.launch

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
    var fetch by remember { mutableStateOf<Fetch<GroupEntryApi.QrCode>>(Fetch.Loading) }

    // load the group's qr ticket on open and again on every retry
    LaunchedEffect(groupId, retry) { fetch = loadGroupQr(session, groupId) }

    // True only while a save coroutine runs, and it decides whether BusyMask is shown below.
    var busy by remember { mutableStateOf(false) }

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
                        is Fetch.Done -> QrCode("imqr://group/${f.value.code}", size = 240.dp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Null unless the fetch is Done with a non-null expiresAt. The epoch milliseconds
                // are converted to a date in the device's time zone, so the same instant can show
                // a different day in different zones.
                val expiry: LocalDate? = (fetch as? Fetch.Done)?.value?.expiresAt?.let {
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
            SecondaryButton("保存图片", modifier = Modifier.width(200.dp)) {
                // capture the card and save it through the storage gate
                save {
                    // Saving proceeds only once the code is shown; while loading or failed, the
                    // tap does nothing inside the gate.
                    if (fetch is Fetch.Done) {
                        // Set before launch so the mask appears at once rather than after the
                        // coroutine starts.
                        busy = true
                        scope.launch {
                            try {
                                val bitmap = qrLayer.toImageBitmap().asAndroidBitmap()
                                // The file name is derived from the id; for example, group 42
                                // gives "group_qr_42".
                                media.saveImage(bitmap, "group_qr_$groupId", cacheDir)
                            } finally {
                                // Runs whether the save returns or throws, so the mask is always
                                // cleared.
                                busy = false
                            }
                        }
                    }
                }
            }
        }
    }
    // Emitted after the screen content, and only while a save is running.
    if (busy) {
        BusyMask()
    }
}
