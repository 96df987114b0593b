/*
 * Smaller pieces of the chat screen: the back button with the unread count of other chats, the
 * title actions, the reminder sheet, the full-text page, the map consent gate and the plain-text
 * and markdown readers of a text message.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.IconButton48
import im.app.ui.components.SheetAction
import im.app.ui.location.Amap
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.presentation.Markdown
import im.core.presentation.MdBlock
import im.core.presentation.MessageReminders
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** The back arrow with the unread count of the other conversations, "99+" above 99. */
@Composable
fun UnreadBackBadge(count: Long, onBack: () -> Unit) {
    BackWithCount(if (count <= 0L) null else if (count > 99L) "99+" else count.toString(), onBack)
}

/**
 * The title bar's action: group settings in a group, the chat info page elsewhere. Nothing shows
 * before the conversation is loaded.
 */
@Composable
fun RowScope.ChatTitleActions(
    ui: ChatUi,
    openGroupSettings: (Long) -> Unit,
    openProfile: (Long) -> Unit,
    openChatInfo: (Long) -> Unit,
) {
    val conv = ui.conv ?: return
    when {
        ui.isGroup -> if (conv.isMember) IconButton48(R.drawable.ic_more_horiz, onClick = { openGroupSettings(conv.groupId) })
        // A bot has no chat settings of its own; its profile stands in for them.
        ui.botChannel -> IconButton48(R.drawable.ic_more_horiz, onClick = { openProfile(conv.peerId) })
        else -> IconButton48(R.drawable.ic_more_horiz, onClick = { openChatInfo(conv.cid) })
    }
}

/**
 * Lets the user pick when to be reminded of a message: a few fixed times or a custom one. The
 * picked time goes to [onPick] and the sheet closes.
 */
@Composable
fun RemindSheet(account: AccountSession, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val zone = ZoneId.systemDefault()
    val options = remember {
        val now = System.currentTimeMillis()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        listOf(
            MessageReminders.Option("20 分钟后", now + 20 * 60_000L),
            MessageReminders.Option("1 小时后", now + 60 * 60_000L),
            MessageReminders.Option("3 小时后", now + 3 * 60 * 60_000L),
            MessageReminders.Option("明天上午 9 点", tomorrow.atTime(LocalTime.of(9, 0)).atZone(zone).toInstant().toEpochMilli()),
        )
    }
    ActionSheet(
        onDismiss,
        options.map { option -> SheetAction(option.label) { option.at?.let(onPick) } },
        "提醒我",
    )
}

/** The whole text of a long message on its own page over the chat. */
@Composable
fun FullTextPage(text: String, markdown: List<MdBlock>?, openWeb: (String) -> Unit, onClose: () -> Unit) {
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        FullTextPageContent(markdown ?: emptyList(), openWeb, onClose, text, LocalImColors.current, LocalContext.current)
    }
}

/** The text of a text message, markdown flattened to plain text; empty for other content. */
fun textOf(message: Message): String {
    val obj = runCatching { ProtocolJson.parseToJsonElement(message.content) as? JsonObject }.getOrNull() ?: return ""
    val content = runCatching { TextContent.parse(obj) }.getOrNull() ?: return ""
    return if (content.format == "markdown") Markdown.plain(content.text, Markdown.mentionRanges(obj)) else content.text
}

/** The parsed blocks of a markdown text message, or null for plain text and other content. */
fun markdownOf(message: Message): List<MdBlock>? {
    if (message.type != "text") return null
    val obj = runCatching { ProtocolJson.parseToJsonElement(message.content) as? JsonObject }.getOrNull() ?: return null
    val content = runCatching { TextContent.parse(obj) }.getOrNull() ?: return null
    return if (content.format == "markdown") Markdown.parse(content.text, Markdown.mentionRanges(obj)) else null
}

/**
 * Returns an opener that runs [onAgreed] once the map privacy terms are accepted. The first time,
 * it asks; agreeing stores the consent and registers it with the map SDKs, declining runs
 * [onDeclined].
 */
@Composable
fun rememberMapGate(onAgreed: () -> Unit, onDeclined: () -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    val asking = remember { mutableStateOf(false) }
    val agreed by rememberUpdatedState(onAgreed)
    val declined by rememberUpdatedState(onDeclined)
    if (asking.value) {
        AskDialog(
            "使用地图",
            "查看和发送位置需要使用高德地图服务，同意后才能使用。",
            "同意",
            {
                asking.value = false
                agreeMapPrivacy(context)
                agreed()
            },
            {
                asking.value = false
                declined()
            },
        )
    }
    return remember(context) {
        {
            if (Amap.agreed(context)) {
                Amap.init(context)
                agreed()
            } else {
                asking.value = true
            }
        }
    }
}

/** Stores the map privacy consent and passes it to the map, location and search SDKs. */
private fun agreeMapPrivacy(context: Context) {
    context.getSharedPreferences("amap", 0).edit().putBoolean("privacy_agreed", true).apply()
    Amap.init(context)
}
