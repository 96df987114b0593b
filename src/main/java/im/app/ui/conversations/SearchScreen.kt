@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.BandHeader
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PersonRow
import im.app.ui.components.SearchField
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.User
import im.core.model.WorkStatus
import im.data.network.MessageSearchApi
import kotlinx.coroutines.launch

/**
 * The home page's search: the file helper among the features, contacts by name, pinyin or
 * initials, group chats by name, and the messages found here and on the server. [openChat] opens
 * a conversation (at a message when the seq is positive), [openProfile] a user, [openHistory] the
 * search inside one conversation.
 */
@Composable
fun SearchScreen(
    account: AccountSession,
    onBack: () -> Unit,
    openChat: (Long, Long) -> Unit,
    openProfile: (Long) -> Unit,
    openHistory: (Long, String) -> Unit,
) {
    val c = LocalImColors.current
    var query by rememberSaveable { mutableStateOf("") }
    val q = query.trim()
    val users by account.users.collectAsStateWithLifecycle()
    val friends by account.friendMap.collectAsStateWithLifecycle()
    val rows by remember(account) { conversationRowsFlow(account) }.collectAsStateWithLifecycle(null)
    val state = remember { MessageSearchState() }
    val api = remember(account) { MessageSearchApi(account.graph.http) }
    LaunchedEffect(q) { runMessageSearch(state, q, account, api) }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val openFileHelper = remember { mutableStateOf<(Any?) -> Any?>({ cid -> openChat(cid as Long, 0L) }) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        Row(Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            SearchField(query, { query = it }, "搜索", Modifier.weight(1f))
            TopBarButton("取消", onClick = onBack)
        }
        if (q.isEmpty()) return@Column
        val qLower = q.lowercase()
        val qNoSpaceLower = qLower.replace(" ", "")
        val contacts = users.values.filter { !it.isBot && matches(it, qLower, qNoSpaceLower, friends[it.userId]?.remark.orEmpty()) }
        val groups = rows.orEmpty().filter { it.group != null && it.title.contains(q, true) }
        LazyColumn(Modifier.fillMaxSize()) {
            if ("文件传输助手".contains(q, true)) {
                item(key = "features") { SearchScreenSingletons._lambda_1435483218.invoke(this, androidx.compose.runtime.currentComposer, 0) }
                item(key = "file-helper") {
                    ResultRow("文件传输助手", "", {
                        if (!busy.value) {
                            busy.value = true
                            scope.launch { openFileHelperSafely(account, busy, openFileHelper) }
                        }
                    }) { FileHelperAvatar(PERSON_AVATAR) }
                }
            }
            if (contacts.isNotEmpty()) {
                item(key = "contacts") { SearchScreenSingletons.lambda1464498149.invoke(this, androidx.compose.runtime.currentComposer, 0) }
                items(contacts, key = { "u" + it.userId }) { u ->
                    val remark = friends[u.userId]?.remark.orEmpty()
                    ResultRow(remark.ifBlank { u.name }, if (remark.isBlank()) "" else u.name, { openProfile(u.userId) }, u.workStatus) {
                        Avatar(u.name, u.userId, PERSON_AVATAR, avatarUrl = u.avatar)
                    }
                }
            }
            if (groups.isNotEmpty()) {
                item(key = "groups") { SearchScreenSingletons.lambda2010890790.invoke(this, androidx.compose.runtime.currentComposer, 0) }
                items(groups, key = { "g" + it.conv.cid }) { row ->
                    ResultRow(row.title, "", { openChat(row.conv.cid, 0L) }) { GroupAvatar(row.group, PERSON_AVATAR) }
                }
            }
            item(key = "messages") { MessageSearchSection(account, state, q, openChat, openHistory) }
        }
    }
}

/**
 * A user matches when the name holds the query, the pinyin or initials start with it (spaces
 * dropped), or the friend remark holds it; an empty query matches everyone.
 */
private fun matches(user: User, qLower: String, qNoSpaceLower: String, remark: String): Boolean =
    qLower.isEmpty() || user.name.contains(qLower, true) ||
        user.namePinyin.startsWith(qNoSpaceLower, true) || user.nameInitials.startsWith(qNoSpaceLower, true) ||
        remark.contains(qLower, true)

/**
 * The messages section: the merged local and server hits, one row a conversation; a single hit
 * opens the conversation at it ([openChat]), several open the search inside that conversation
 * ([openHistory]).
 */
@Composable
internal fun MessageSearchSection(
    session: AccountSession,
    state: MessageSearchState,
    query: String,
    openChat: (Long, Long) -> Unit,
    openHistory: (Long, String) -> Unit,
) {
    val rows by remember(session) { conversationRowsFlow(session) }.collectAsStateWithLifecycle(null)
    val titles = rows.orEmpty().associateBy { it.conv.cid }
    val hits = state.hits
    Column(Modifier.fillMaxWidth()) {
        if (hits.isNotEmpty()) BandHeader("聊天记录")
        for (hit in hits) {
            val row = titles[hit.cid]
            val sub = if (hit.count > 1) "${hit.count}条相关聊天记录" else hit.text
            ResultRow(row?.title ?: "聊天", sub, { if (hit.count > 1) openHistory(hit.cid, query) else openChat(hit.cid, hit.seq) }) {
                when {
                    row == null -> Avatar("", 0L, PERSON_AVATAR)
                    row.fileHelper -> FileHelperAvatar(PERSON_AVATAR)
                    row.group != null -> GroupAvatar(row.group, PERSON_AVATAR)
                    else -> Avatar(row.title, row.conv.peerId, PERSON_AVATAR)
                }
            }
        }
        state.failed?.let { text -> Text(text, Modifier.padding(PAGE_GUTTER), color = LocalImColors.current.text4, style = ImType.meta) }
    }
}

/** One search result: avatar, title and an optional line below. */
@Composable
fun ResultRow(text: String, sub: String, onClick: () -> Unit, status: WorkStatus? = null, avatar: @Composable () -> Unit) {
    PersonRow(name = text, avatar = avatar, subtitle = sub.ifEmpty { null }, workStatus = status, onClick = onClick)
}
