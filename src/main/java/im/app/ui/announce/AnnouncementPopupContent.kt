/*
 * Two stateless Compose pieces live here: an announcement popup card and a friend picker list. The
 * card reads an Announcement's fields and lays out a cover or icon, title, meta line, scrollable
 * body and a bottom button; the caller's busy state disables that button and changes its label.
 * The picker filters the users map down to pickable friends, optionally within chosen departments
 * and a search term, sorts them by name and maps them to entries. It then hands those entries to
 * AppGraph.PickList along with toggle and checked callbacks that act on the shared selected set.
 */
package im.app.ui.announce

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.AccountSession
import im.app.ui.components.emojiText
import im.app.ui.container.PickList
import im.app.ui.container.matches
import im.app.ui.container.person
import im.app.ui.container.pickable
import im.app.ui.components.Divider
import im.app.ui.components.ImTag
import im.app.ui.components.NetImage
import im.app.ui.container.ContactPickRequest
import im.app.ui.container.OrgIndex
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.core.model.Announcement
import im.core.model.User
import im.core.presentation.TimeFormatter

/**
 * 公告弹窗卡片：封面 + 标题 + 元信息 + 正文 + 底部「我知道了」。
 * 忙碌（busy）时底部按钮禁用并显示「请稍候…」；点击调用 [onOk]。
 */
@Composable
fun AnnouncementPopupContent(
    colors: ImColors,
    announcement: Announcement,
    onOk: () -> Unit,
    openUrl: (String) -> Unit,
    important: Boolean,
    time: TimeFormatter,
    counter: Pair<Int, Int>?,
    busy: State<Boolean>,
) {
    // The card is capped at 300dp wide inside 32dp side margins and clipped to the card radius
    // before the surface colour is drawn, so the cover image is clipped to the rounded corners
    // too.
    Column(Modifier.padding(horizontal = 32.dp).widthIn(max = 300.dp).fillMaxWidth().clip(RoundedCornerShape(ImRadius.card)).background(colors.surface)) {
        // 封面（有封面才显示）。
        val cover = announcement.coverUrl
        // A blank coverUrl, including whitespace only, counts as no cover; the image keeps a 2:1
        // ratio at full width.
        if (!cover.isBlank()) NetImage(announcement.coverUrl, "封面", Modifier.fillMaxWidth().aspectRatio(2f), crossfade = false)
        // Top padding is 16dp under a cover and 24dp otherwise, where the icon sits at the top
        // instead.
        Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = if (!cover.isBlank()) 16.dp else 24.dp, bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (cover.isBlank()) { AnnouncementIcon(36.dp); Spacer(Modifier.height(12.dp)) }
            Text(announcement.title.emojiText(true), color = colors.text, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2, style = ImType.head)
            // 元信息：[重要] 标签 + 来源 · 时间 + 序号（有 counter 才显示）。
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (important) { ImTag("重要", true); Spacer(Modifier.width(6.dp)) }
                val listTime = time.listTime(announcement.publishedAt, System.currentTimeMillis())
                // The counter suffix appears only when a pair is given: for example (2, 5) appends
                // " · 2/5", and null appends nothing.
                Text(announcement.sourceName + " · " + listTime + (counter?.let { " · ${it.first}/${it.second}" } ?: ""), color = colors.text4, overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.meta)
            }
            // 正文：链接可点（openUrl），超出最大高度时滚动。
            Text(announcement.body.linkedBody(openUrl), modifier = Modifier.padding(top = 14.dp).fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(ImRadius.ctrl)).background(colors.fillQuiet).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp), color = colors.textBody, style = ImType.caption.copy(lineHeight = 21.sp))
        }
        Divider()
        // While busy is true the row ignores taps, so onOk cannot fire again until the caller
        // clears busy.
        Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled = !busy.value, onClick = onOk), contentAlignment = Alignment.Center) {
            Text(if (busy.value) "请稍候…" else "我知道了", color = if (busy.value) colors.text4 else colors.text, style = ImType.panel.copy(fontWeight = FontWeight(650)))
        }
    }
}

/** 「选好友」列表：只列出可选且在好友表中的用户；`request.deptIds` 非空时再按部门路径前缀限定范围，
 *  并按搜索词过滤。可选判定、匹配与条目构造共用 AppGraph。 */
@Composable
fun ContactPickList(
    multiple: Boolean,
    request: ContactPickRequest,
    query: MutableState<String>,
    users: MutableState<Map<Long, User>>,
    session: AccountSession,
    index: OrgIndex,
    friends: MutableState<Map<Long, *>>,
    selected: MutableState<Set<Long>>,
) {
    // The trimmed query drives both filtering and PickList; an empty query skips AppGraph.matches.
    val q = query.value.trim()
    val people = users.value.values.filter { user ->
        pickable(user, session.userId) &&
            friends.value.containsKey(user.userId) &&
            (request.deptIds.isEmpty() || run {
                // 用户所在的任一部门路径须落在所选部门路径之下。
                val paths = request.deptIds.mapNotNull { index.depts[it]?.path }
                // A user passes if any department listing them has a path equal to or under one of the
                // selected paths. Selected ids missing from index.depts are dropped by mapNotNull,
                // and if none remain, no user passes.
                index.membersOf.any { (deptId, members) ->
                    members.any { it.userId == user.userId } &&
                        index.depts[deptId]?.path?.let { path -> paths.any { path == it || path.startsWith(it.trimEnd('/') + "/") } } == true
                }
            }) &&
            (q.isEmpty() || matches(user, q))
    }.sortedBy { it.name }.map { person(it, index) }
    // Toggling flips membership: with {3} selected, toggling 3 gives {} and toggling 7 gives {3,
    // 7}.
    val onToggle = remember { { id: Long -> selected.value = if (id in selected.value) selected.value - id else selected.value + id } }
    // Locked ids always report as checked, whatever the selection, and the lambda reads
    // selected.value at call time.
    val isChecked = remember(request) { { id: Long -> id in selected.value || id in request.selectedIds } }
    PickList(people, q, "还没有好友", onToggle, multiple, isChecked)
}
