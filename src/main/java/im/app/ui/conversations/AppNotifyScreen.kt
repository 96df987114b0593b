/*
 * Merges the messages of every app (bot) conversation into one timeline and lets the user act on
 * card buttons. The rows flow supplies the app conversations; an effect loads the newest `limit`
 * messages of each, merges and trims them into `messages`, records the conversations in `folded`
 * for the older-message loader, and marks them read. Growing `limit` or changing the app list
 * reruns that effect. Card taps are split by tap kind: APP opens are guarded by `opening`,
 * CALLBACK sends are tracked as tags in `pending`, which also drives each button's loading state,
 * and one NATIVE page is handled.
 */
package im.app.ui.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ImApplication
import com.jk.im.R
import im.app.ui.chat.CardBubble
import im.app.ui.components.ColorTile
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.TimeChip
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Conversation
import im.core.model.Message
import im.core.model.WorkbenchApp
import im.core.presentation.CardButton
import im.core.presentation.CardTap
import im.core.presentation.CardUi
import im.core.presentation.InFlightKeys
import im.core.presentation.NameResolver
import im.core.presentation.SummaryFormatter
import im.core.presentation.TimeFormatter
import im.core.protocol.CardContent
import im.core.protocol.ProtocolJson
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * The app notifications: the messages of every app conversation in one timeline, oldest first,
 * cards drawn as cards (their app buttons open [openApp], the app's name [openAppHome]) and
 * everything else as its summary line. Opening it marks those
 * conversations read; scrolling to the top loads older messages ([loadOlderMore]).
 */
@Composable
fun AppNotifyScreen(
    app: ImApplication,
    account: AccountSession,
    onBack: () -> Unit,
    openAppHome: (Long) -> Unit,
    openApp: (Long, String) -> Unit,
    openAccountInvites: () -> Unit,
) {
    val c = LocalImColors.current
    // Null until the first emission; `orEmpty` below treats that as no apps.
    val rows by remember(account) { conversationRowsFlow(account) }.collectAsStateWithLifecycle(null)
    val users by account.users.collectAsStateWithLifecycle()
    // Recomputed on every composition; because it is a list compared by content, the load effect
    // reruns only when the app rows really change.
    val apps = rows.orEmpty().filter { it.isBot }
    // A plain list, not state: it is only read by the older-message loader, so changing it must
    // not cause recomposition.
    val folded = remember { mutableListOf<Conversation>() }
    // The window size: how many messages the merged timeline holds, starting at 50.
    val limit = remember { mutableIntStateOf(50) }
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val olderFailed = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    // Tags of card callbacks still in flight, each built as "cid:msgSeq:buttonKey".
    val pending = remember { mutableStateOf<Set<String>>(emptySet()) }
    val botApps = remember { mutableStateOf<Map<Long, WorkbenchApp>>(emptyMap()) }
    // Keys of apps being opened, so a second tap on the same app button is ignored until the first
    // one finishes.
    val opening = remember { InFlightKeys() }
    val scope = rememberCoroutineScope()
    val time = remember { TimeFormatter(ZoneId.systemDefault()) }
    // Rebuilt when users change; an unknown sender resolves to an empty name.
    val names = remember(users) { NameResolver { id -> users[id]?.name ?: "" } }
    // Reruns when the app conversations or the window size change.
    LaunchedEffect(apps, limit.intValue) {
        folded.clear()
        folded.addAll(apps.map { it.conv })
        // Each conversation gives up to `limit` of its newest messages, and the merged list is cut
        // to `limit` overall. For example, three apps with limit 50 yield up to 150 messages,
        // sorted by time with ties broken by msgSeq, and the newest 50 are kept.
        messages.value = apps.flatMap { account.db.messages.latest(it.conv.cid, limit.intValue) }
            .sortedWith(compareBy<Message> { it.ts }.thenBy { it.msgSeq })
            .takeLast(limit.intValue)
        // Keyed by bot user id so a message's senderId finds the app that sent it.
        botApps.value = account.db.apps.all().associateBy { it.botUserId }
        // Marks each conversation read up to its last message sequence.
        markVisibleRead(account, apps.map { it.conv.cid to it.conv.lastMsgSeq })
    }
    val listState = rememberLazyListState()
    // At the top of a full window there may be older messages to load.
    val atTop = remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && messages.value.size >= limit.intValue } }
    // Relaunches whenever `atTop` flips, so reaching the top again triggers another load.
    LaunchedEffect(atTop.value) { loadOlderIfAtTop(atTop, olderFailed, folded, scope, loadingOlder, messages, limit, account) }
    // Keyed on the newest message's localId: new arrivals scroll to the bottom, while loading
    // older messages at the top keeps the same last item and does not jump.
    LaunchedEffect(messages.value.lastOrNull()?.localId) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }
    val onButton: (Message, CardButton) -> Unit = { m, b ->
        when (b.tap) {
            // `add` returns false when the app is already being opened, which drops repeated taps.
            CardTap.APP -> if (opening.keys.add(b.appId)) scope.launch { onAction(account, b, openApp, opening) }
            CardTap.CALLBACK -> {
                // Same format the `loading` lambda of the card checks, so the button shows
                // progress for exactly this message and key.
                val tag = "${m.cid}:${m.msgSeq}:${b.key}"
                if (tag !in pending.value) {
                    // The tag is marked before launching, so a quick second tap cannot send the
                    // callback twice.
                    pending.value = pending.value + tag
                    scope.launch { sendCardAction(account, m, b, pending, tag) }
                }
            }
            // Only the account_invites native page is handled; other native pages do nothing.
            CardTap.NATIVE -> if (b.nativePage == "account_invites") openAccountInvites()
            else -> {}
        }
    }
    Column(Modifier.fillMaxSize().background(c.surfaceSunk)) {
        SecondaryAppBar("应用通知", onBack)
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // The retry row appears only after a failed older load and sits above every message.
            if (olderFailed.value) {
                item(key = "older-failed") {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        TopBarButton("加载失败，点此重试") {
                            olderFailed.value = false
                            // Called directly because `atTop` may not have changed, in which case
                            // the effect above would not run again.
                            loadOlderIfAtTop(atTop, olderFailed, folded, scope, loadingOlder, messages, limit, account)
                        }
                    }
                }
            }
            // One timestamp per list composition, so every separator and card age uses the same
            // instant.
            val now = System.currentTimeMillis()
            items(messages.value, key = { it.localId }) { m ->
                Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER)) {
                    TimeChip(time.separator(m.ts, now), Modifier.padding(top = 16.dp, bottom = 8.dp))
                    if (m.type == "card") {
                        // Parsed again only when the content changes; content that does not parse
                        // gives an empty CardContent instead of failing the screen.
                        val card = remember(m.content) {
                            runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull() ?: CardContent()
                        }
                        // The card's age is passed to both the bubble and the button builder, so
                        // time-dependent buttons agree.
                        val elapsed = now - m.ts
                        // When no app matches the sender, `onAppClick` is null and the app's name
                        // has no home link.
                        CardBubble(card, false, Modifier, { b -> onButton(m, b) }, elapsed, app = botApps.value[m.senderId], onAppClick = botApps.value[m.senderId]?.let { a -> { openAppHome(a.appId) } }, buttons = CardUi.buttons(card, elapsed, false), loading = { key -> "${m.cid}:${m.msgSeq}:$key" in pending.value })
                    } else {
                        // Every message type other than card is shown as its one-line summary,
                        // remembered per message and name resolver.
                        CenterLine(remember(m, names) { SummaryFormatter.messageSummary(m, false, account.userId, names) })
                    }
                }
            }
        }
    }
}

/** A centred line of small text, such as a notice or a message summary. */
@Composable
internal fun CenterLine(text: String) {
    Text(text, Modifier.fillMaxWidth(), color = LocalImColors.current.text3, style = ImType.caption, textAlign = TextAlign.Center)
}

/** The avatar of the app-notification entry in the conversation list. */
@Composable
fun AppNotifyIcon() {
    ColorTile(R.drawable.ic_grid_view, LocalImColors.current.accent, PERSON_AVATAR)
}
