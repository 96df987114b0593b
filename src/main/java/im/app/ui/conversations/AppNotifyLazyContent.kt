/*
 * Fills a lazy list with the rows for a message timeline: time chips for separators, centered
 * summary lines for notices and plain messages, card bubbles for card messages, and nothing for
 * gaps. Everything the rows need is captured at construction. The MutableState fields are read
 * while the rows compose, so changes to users, apps or olderFailed appear on the next composition.
 * Card rows get their click handlers from remembered lambda objects that share the pending set and
 * the scope. A retry row is appended when loading older messages failed.
 */
package im.app.ui.conversations

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.assistant.AssistantNav
import im.app.ui.chat.CardBubble
import im.app.ui.chat.TIME_CHIP_BOTTOM
import im.app.ui.chat.TIME_CHIP_TOP
import im.app.ui.components.TimeChip
import im.app.ui.components.TopBarButton
import im.app.ui.meeting.MeetingEntry
import im.core.model.Conversation
import im.core.model.Message
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.presentation.CardButton
import im.core.presentation.CardTap
import im.core.presentation.InFlightKeys
import im.core.presentation.NameResolver
import im.core.presentation.SummaryFormatter
import im.core.presentation.TimelineItem
import im.core.protocol.CardContent
import im.core.protocol.ProtocolJson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the LazyListScope content function as a class, so the whole list body can be passed
 * around as one value.
 */
private class AppNotifyLazyContent(
    private val list: List<TimelineItem>,
    private val topSeparatorKey: String?,
    private val names: NameResolver,
    private val account: AccountSession,
    private val users: MutableState<Map<Long, User>>,
    private val apps: MutableState<List<WorkbenchApp>>,
    private val context: Context,
    private val application: ImApplication,
    private val opening: InFlightKeys,
    private val scope: CoroutineScope,
    private val openApp: (Long, String) -> Unit,
    private val meetingEntry: MeetingEntry,
    private val openAccountInvites: () -> Unit,
    private val assistantNav: AssistantNav,
    private val openAppHome: (Long) -> Unit,
    private val pending: MutableState<Set<String>>,
    private val olderFailed: MutableState<Boolean>,
    private val loadingOlder: MutableState<Boolean>,
    private val folded: MutableList<Conversation>,
    private val messages: MutableState<List<Message>>,
    private val limit: MutableIntState,
) : (LazyListScope) -> Unit {
    override fun invoke(content: LazyListScope) {
        // Each row is keyed by timelineKey, so its remembered values follow the item when rows
        // shift. The separator whose key equals topSeparatorKey gets no top padding, while all
        // others use TIME_CHIP_TOP. Gap items take a keyed slot but draw nothing.
        content.items(list.size, key = { i -> list[i].key }) { i ->
            when (val item = list[i]) {
                is TimelineItem.Separator -> TimeChip(
                    text = item.text,
                    modifier = Modifier.padding(
                        top = if (
                            item.key == topSeparatorKey
                        ) 0.dp else TIME_CHIP_TOP.dp,
                        bottom = TIME_CHIP_BOTTOM.dp,
                    ),
                )

                is TimelineItem.Notice -> CenterLine(
                    text = remember(
                        item.message,
                        names,
                    ) {
                        // Remembered per message and resolver, so the summary is rebuilt only when
                        // either of them changes.
                        SummaryFormatter.messageSummary(
                            item.message, false, account.userId, names,
                        )
                    },
                )

                is TimelineItem.Gap -> Unit
                is TimelineItem.Bubble -> {
                    val msg = item.message
                    val appUser = users.value[msg.senderId]
                    // Only a positive sender id is looked up among the apps by botUserId.
                    // Otherwise, or when nothing matches, a placeholder app takes the cached
                    // user's name and avatar, falling back to the default name and an empty
                    // avatar, so senderId 0 always gets a placeholder.
                    val app = (if (msg.senderId > 0) {
                        apps.value.firstOrNull { it.botUserId == msg.senderId }
                    } else null)
                        ?: WorkbenchApp(
                            name = appUser?.name ?: "应用",
                            icon = appUser?.avatar ?: "",
                        )
                    // Every bubble row is spaced 10 dp from the row above.
                    Box(
                        modifier = Modifier.padding(top = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Only type card becomes an interactive card, and any other type shows its
                        // text summary.
                        if (msg.type == "card") {
                            val card = remember(msg.content) {
                                // Any parse failure, in the JSON or in the card fields, yields an
                                // empty CardContent, so a bad payload still renders a row.
                                runCatching {
                                    CardContent.parse(ProtocolJson.parseToJsonElement(msg.content))
                                }.getOrNull() ?: CardContent()
                            }
                            // Remembered with the captured values as keys, so recomposing the row
                            // reuses one handler until the message or one of those inputs changes.
                            val openInternalPath = remember(
                                context, application, opening, scope, account, openApp,
                                meetingEntry, openAccountInvites, assistantNav, msg,
                            ) {
                                { b: CardButton ->
                                    when (b.tap) {
                                        CardTap.APP -> if (opening.keys.add(b.appId)) scope.launch { onAction(account, b, openApp, opening) }
                                        CardTap.CALLBACK -> {
                                            val tag = "${msg.cid}:${msg.msgSeq}:${b.key}"
                                            if (tag !in pending.value) {
                                                pending.value = pending.value + tag
                                                scope.launch { sendCardAction(account, msg, b, pending, tag) }
                                            }
                                        }
                                        else -> {}
                                    }
                                    Unit
                                }
                            }
                            val openAppHomeCallback = remember(
                                openAppHome, msg, app.appId,
                            ) { { openAppHome(app.appId) } }
                            // Keyed on the message alone, since pending is the same state holder
                            // for every row.
                            val onCardInternalAction = remember(msg) {
                                { key: String? -> "${msg.cid}:${msg.msgSeq}:$key" in pending.value }
                            }
                            // Cards here are never drawn as the user's own, and the resolved app is
                            // shown as the sender.
                            CardBubble(
                                card = card,
                                meta = false,
                                clicks = Modifier,
                                onAction = openInternalPath,
                                elapsedMs = System.currentTimeMillis() - msg.ts,
                                app = app,
                                onAppClick = openAppHomeCallback,
                                loading = onCardInternalAction,
                            )
                        } else {
                            // Non-card messages get the same summary as notices, remembered per
                            // whole message so any change to it refreshes the text.
                            CenterLine(
                                text = remember(msg, names) {
                                    SummaryFormatter.messageSummary(
                                        msg,
                                        false,
                                        account.userId,
                                        names,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
        // The retry row follows the timeline only while olderFailed is true, and its fixed key
        // keeps it in the same slot across recompositions.
        if (olderFailed.value) {
            content.item(key = "older-failed") {
                TopBarButton("加载失败，点此重试") {
                    olderFailed.value = false
                    loadOlder(loadingOlder, messages, olderFailed, limit, account, folded, scope)
                }
            }
        }
    }
}
