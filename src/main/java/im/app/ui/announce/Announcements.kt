/*
 * Announcements: the list (route announcements) newest first, with a one-line preview, the source
 * and time, a dot on unread ones and a 重要 tag on force-alert ones, and the mute switch of the
 * message-list entry; the detail (route announcements/{id}), read on opening, with links in the
 * body and, for a force alert not yet acknowledged, the acknowledge button; and AnnouncementHost,
 * which pops force alerts up one after another until each is acknowledged.
 */
package im.app.ui.announce

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.RowDivider
import im.app.ui.components.ScrimDialog
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SwitchRow
import im.app.ui.components.rememberMinuteNow
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Announcement
import im.core.presentation.AnnouncementList
import im.core.presentation.TimeFormatter
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
fun AnnouncementListScreen(account: AccountSession, onBack: () -> Unit, onSelect: (Long) -> Unit) {
    val c = LocalImColors.current
    // The starting value null means "not loaded yet" and shows the loading state, while an empty
    // table shows the empty state. remember(account) keeps one flow across recompositions and
    // builds a new one when the account changes.
    val items by remember(account) { account.db.announcements.observeAll() }.collectAsStateWithLifecycle(null)
    val muted = remember { mutableStateOf(false) }
    val mutedNow by account.announcements.muted.collectAsStateWithLifecycle()
    // This is overwritten from the repository's muted flow on every recomposition, so the flow's
    // latest value is what the switch shows.
    muted.value = mutedNow
    val scope = rememberCoroutineScope()
    // The refresh runs once when the screen enters composition, and again only if the account
    // changes.
    LaunchedEffect(account) { refreshAnnouncements(account) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("公告", onBack)
        // runCatching swallows any failure of the mute request, so nothing is shown to the user.
        // The local state is handed to setMutedFromState.
        SwitchRow("消息免打扰", muted.value, true) { scope.launch { runCatching { setMutedFromState(account, muted) } } }
        // The delegated state is copied into a local so the null and empty checks below can narrow
        // its type.
        val list = items
        // Rows are sorted newest first by publishedAt. The select callback casts the row's item
        // back to Announcement to pass on its id.
        when {
            list == null -> LoadingState()
            list.isEmpty() -> EmptyState(R.drawable.ic_campaign, "暂无公告")
            else -> AnnouncementRows(list.sortedByDescending { it.publishedAt }, { a: Any? -> onSelect((a as Announcement).announcementId) }, Modifier.fillMaxSize())
        }
    }
}

/** The announcement rows of a list; a tap hands the announcement to [onClick]. */
@Composable
fun AnnouncementRows(items: List<*>, onClick: (Any?) -> Unit, modifier: Modifier) {
    val c = LocalImColors.current
    // One formatter is kept per composition, built with the system zone read when it is first
    // remembered.
    val time = remember { TimeFormatter(ZoneId.systemDefault()) }
    val now = rememberMinuteNow()
    LazyColumn(modifier) {
        // Elements that are not Announcement are dropped. Keying by announcementId keeps each
        // row's state with its announcement when the order changes; two items with the same id
        // would make LazyColumn throw.
        items(items.filterIsInstance<Announcement>(), key = { it.announcementId }) { a ->
            Column(Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable { onClick(a) }.padding(horizontal = PAGE_GUTTER, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only level 2 gets the 重要 tag; every other level shows the title alone.
                    if (a.level == 2) { ImTag("重要", true); Spacer(Modifier.width(6.dp)) }
                    Text(a.title, Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (a.isUnread) Box(Modifier.size(8.dp).clip(CircleShape).background(c.danger))
                }
                // The body is collapsed to one line: each match of AnnouncementList.blanks becomes
                // one space, then the ends are trimmed.
                Text(
                    AnnouncementList.blanks.replace(a.body, " ").trim(), Modifier.padding(top = 4.dp),
                    color = c.text3, style = ImType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(a.sourceName + " · " + time.listTime(a.publishedAt, now), Modifier.padding(top = 4.dp), color = c.text4, style = ImType.meta)
            }
            // A divider follows every row, the last one included.
            RowDivider()
        }
    }
}

@Composable
fun AnnouncementDetailScreen(account: AccountSession, id: Long, onBack: () -> Unit, openUrl: (String) -> Unit) {
    val c = LocalImColors.current
    // The whole table is observed and the item is picked by id, so the page redraws when ack or
    // read puts the server's copy in the row.
    val items by remember(account) { account.db.announcements.observeAll() }.collectAsStateWithLifecycle(null)
    // This is null both while the table is loading and when no row has this id; the when below
    // tells the two apart through items.
    val announcement = items?.firstOrNull { it.announcementId == id }
    val time = remember { TimeFormatter(ZoneId.systemDefault()) }
    val now = rememberMinuteNow()
    val acking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The read is sent once per account and id pair, whether or not the row is already stored.
    LaunchedEffect(account, id) { readAnnouncement(account, id) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("公告详情", onBack)
        when {
            items == null -> LoadingState()
            announcement == null -> EmptyState(R.drawable.ic_campaign, "公告不存在或已过期")
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PAGE_GUTTER)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (announcement.level == 2) { ImTag("重要", true); Spacer(Modifier.width(6.dp)) }
                    Text(announcement.title, color = c.text, style = ImType.title)
                }
                // Empty names are dropped before joining. For example, source "HR" with an empty
                // publisher gives "HR · " followed by the time.
                Text(
                    listOf(announcement.sourceName, announcement.publisherName).filter { it.isNotEmpty() }.joinToString(" · ") +
                        " · " + time.listTime(announcement.publishedAt, now),
                    Modifier.padding(top = 6.dp), color = c.text4, style = ImType.meta,
                )
                SelectionContainer {
                    Text(announcement.body.linkedBody(openUrl), Modifier.padding(top = 16.dp), color = c.textBody, style = ImType.body)
                }
                // needsAck is checked against the minute clock, so the button can appear or go
                // away as now advances.
                if (announcement.needsAck(now)) {
                    // While acking is true the button is disabled and shows the waiting label. The
                    // acking state, the scope and the ack call are passed to
                    // AnnouncementsLambda14.
                    PrimaryButton(
                        if (acking.value) "请稍候…" else "我知道了",
                        AnnouncementsLambda14(true, {}, announcement, scope, acking) { aid -> ackAnnouncement(account, aid) },
                        Modifier.fillMaxWidth().padding(top = 24.dp),
                        enabled = !acking.value,
                    )
                }
            }
        }
    }
}

/**
 * Pops up the force alerts not acknowledged yet, one after another, while [enabled]; links in a
 * popup go to [openUrl].
 */
@Composable
fun AnnouncementHost(account: AccountSession, enabled: Boolean, openUrl: (String) -> Unit) {
    // Returning before any state is remembered means nothing is kept while the host is disabled.
    if (!enabled) return
    // An empty starting list keeps anything from popping up until the table is read.
    val items by remember(account) { account.db.announcements.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val now = rememberMinuteNow()
    // Pending alerts are taken oldest first.
    val pending = items.filter { it.needsAck(now) }.sortedBy { it.publishedAt }
    // Only the first pending alert is shown. Once its row no longer needs an ack, the next one
    // becomes first on the next recomposition.
    val first = pending.firstOrNull() ?: return
    val c = LocalImColors.current
    val time = remember { TimeFormatter(ZoneId.systemDefault()) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The dismiss action does nothing and outside clicks are off, so the popup stays until the
    // alert is acknowledged.
    ScrimDialog({}, dismissOnClickOutside = false) {
        // The counter pair is passed only when several are pending; with 3 pending it is (1, 3),
        // and with one it is null.
        AnnouncementPopupContent(
            c, first,
            {
                // The busy flag stops repeated taps from sending a second ack while one is
                // running; busy is handed to ackWithToast.
                if (!busy.value) {
                    busy.value = true
                    scope.launch { ackWithToast({ aid -> ackAnnouncement(account, aid) }, first, busy) }
                }
            },
            openUrl, true, time,
            if (pending.size > 1) 1 to pending.size else null,
            busy,
        )
    }
}

/** The round announcement mark. */
@JvmName("AnnouncementIcon_8Feqmps")
@Composable
fun AnnouncementIcon(size: Dp) {
    val c = LocalImColors.current
    Box(Modifier.size(size).clip(CircleShape).background(c.accent), contentAlignment = Alignment.Center) {
        // The icon is 55% of the circle's size, so a 48dp circle holds a 26.4dp icon.
        ImIcon(R.drawable.ic_campaign, c.onAccent, size * 0.55f)
    }
}

private val LINK = Regex("https?://[^\\s<>\"]+")

/** The text with each web address made a link that hands its address to [openUrl]. */
fun String.linkedBody(openUrl: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    // at is the index just after the last text already appended.
    var at = 0
    for (m in LINK.findAll(this@linkedBody)) {
        // This appends the plain text between the previous link and this match.
        append(this@linkedBody.substring(at, m.range.first))
        val url = m.value
        // pushLink and pop wrap only the address, so the tap handler and the underline cover just
        // the link text.
        pushLink(
            LinkAnnotation.Clickable(url, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) { openUrl(url) },
        )
        append(url)
        pop()
        at = m.range.last + 1
    }
    // This appends the tail after the last link; with no match the whole string is appended as
    // plain text.
    append(this@linkedBody.substring(at))
}
