/*
 * The pickers a mini-app page opens through the bridge, as bottom sheets over the container:
 * contacts (chooseContact: friends, within the page's departments, with a search) and
 * conversations (chooseConversation and shareCard: groups and single chats, with a search). Both
 * use PickerSheetBody for the bar, the strip of picked ones and the search field, and PickList for
 * the rows; confirming completes the request with the pick, dismissing with null.
 */
package im.app.ui.container

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.announce.ContactPickList
import im.app.ui.components.Avatar
import im.app.ui.components.CheckCircle
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.InlineEmpty
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ConvType
import im.core.model.User

/**
 * Keeps users, friends and the department index in MutableState holders and hands the holders
 * themselves to ContactPickList, so the list reads current values without its own collectors.
 * Confirming completes the request with the picked user ids; dismissing completes it with null.
 */
@Composable
fun ContactPickerSheet(account: AccountSession, request: ContactPickRequest, onDismiss: () -> Unit) {
    val c = LocalImColors.current
    // Not keyed, so the search text stays when a new request reuses this sheet; only the pick
    // below is reset.
    val query = remember { mutableStateOf("") }
    // Keyed on the request, so every new request starts with nothing picked.
    val selected = remember(request) { mutableStateOf<Set<Long>>(emptySet()) }
    val users = remember { mutableStateOf<Map<Long, User>>(emptyMap()) }
    val friends = remember { mutableStateOf<Map<Long, *>>(emptyMap<Long, Any?>()) }
    // Starts empty, so rows show no department subtitle until loadOrgIndex fills it.
    val index = remember { mutableStateOf(OrgIndex(emptyMap(), emptyMap())) }
    val usersNow by account.users.collectAsStateWithLifecycle()
    val friendsNow by account.friendMap.collectAsStateWithLifecycle()
    // Copied on every recomposition, so the holders always carry the latest collected values.
    users.value = usersNow
    friends.value = friendsNow
    // Runs once per account and again only if the account changes.
    LaunchedEffect(account) { loadOrgIndex(account, index) }
    // 85 percent of the screen height in dp; for example, an 800 dp screen gives 680.
    val maxHeight = LocalConfiguration.current.screenHeightDp * 0.85f
    // Dismissing completes the request with null before the caller's onDismiss runs.
    ImBottomSheet({ request.result.complete(null); onDismiss() }) { sheet ->
        val picked = selected.value.mapNotNull { id -> users.value[id]?.let { person(it, index.value) } }
        // The arguments are, in order: height cap, picked strip, query and its setter,
        // placeholder, colours, title, confirm action, count limit, strip toggle, and then the
        // list content.
        val body = PickerSheetBody(
            maxHeight, picked, query.value, { query.value = it }, "搜索", c, "选择联系人",
            {
                // Returns the ids in the set's iteration order.
                request.result.complete(selected.value.toList())
                onDismiss()
            },
            request.maxCount, { item -> ContactPickToggle(request, selected).invoke(item) },
        ) {
            // Receives the state holders rather than their values, so toggles and searches inside
            // the list update this sheet.
            ContactPickList(request.multiple, request, query, users, account, index.value, friends, selected)
        }
        // The body is drawn by invoking it with the sheet handle that ImBottomSheet provides.
        with(body) { invoke(sheet) }
    }
}

/**
 * Lists the conversations the request allows, filters them by the search text and keeps the picks
 * as whole PickItems. Confirming maps them to PickTargets.
 */
@Composable
fun ConversationPickerSheet(account: AccountSession, request: ConversationPickRequest, onDismiss: () -> Unit) {
    val c = LocalImColors.current
    val query = remember { mutableStateOf("") }
    // Keyed on the request, so a new request clears the pick.
    val selected = remember(request) { mutableStateOf<List<PickItem>>(emptyList()) }
    // Both flows are remembered per account so recomposition does not create them again; they
    // start as empty lists.
    val conversations by remember(account) { account.db.conversations.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val groups by remember(account) { account.db.groups.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val users by account.users.collectAsStateWithLifecycle()
    // Trimmed, so a query of "  abc " matches the same as "abc", and a blank query shows
    // everything.
    val q = query.value.trim()
    // The list is rebuilt only when one of these keys changes.
    val items = remember(conversations, groups, users, q, request) {
        val groupById = groups.associateBy { it.groupId }
        // Only conversations that are not deleted and that the user is still a member of, newest
        // first; `mapNotNull` drops any that cannot become a row.
        conversations.filter { !it.isDeleted && it.isMember }.sortedByDescending { it.lastMsgTs }.mapNotNull { conv ->
            when (conv.type) {
                // Group rows need allowGroup and a loaded group record; a conversation whose group
                // is not loaded is skipped.
                ConvType.GROUP -> if (!request.allowGroup) null else groupById[conv.groupId]?.let { g ->
                    PickItem.Group(conv.cid, g.name, g.memberCount, g)
                }
                ConvType.SINGLE -> when {
                    // The chat with oneself is checked before allowUser, so the file helper can be
                    // offered even when users are not allowed.
                    conv.peerId == account.userId -> if (request.fileHelper) PickItem.FileHelper(conv.cid) else null
                    // Other single chats need allowUser and a loaded user; their subtitle is
                    // empty.
                    !request.allowUser -> null
                    else -> users[conv.peerId]?.let { PickItem.Person(it, "") }
                }
                else -> null
            }
        }.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
    }
    // The same 85 percent height cap as the contact picker.
    val maxHeight = LocalConfiguration.current.screenHeightDp * 0.85f
    // Compares by key: an item already picked is removed, a multiple pick appends, and a single
    // pick replaces. The count limit is not applied here; it reaches the list as the `full` flag.
    val toggle = { item: PickItem ->
        selected.value = when {
            selected.value.any { it.key == item.key } -> selected.value.filter { it.key != item.key }
            request.multiple -> selected.value + item
            else -> listOf(item)
        }
    }
    // Dismissing completes with null before onDismiss runs.
    ImBottomSheet({ request.result.complete(null); onDismiss() }) { sheet ->
        val body = PickerSheetBody(
            maxHeight, selected.value, query.value, { query.value = it }, "搜索", c, request.title,
            {
                // Keeps the order of picking: groups become conversation targets by cid, people
                // become user targets, and the file helper becomes the single FileHelper target.
                request.result.complete(selected.value.map { item ->
                    when (item) {
                        is PickItem.Group -> PickTarget.Conversation(item.cid)
                        is PickItem.Person -> PickTarget.User(item.user.userId)
                        is PickItem.FileHelper -> PickTarget.FileHelper.INSTANCE
                    }
                })
                onDismiss()
            },
            request.maxCount, toggle,
        ) {
            // Only a multiple pick can be full; for example, maxCount 9 with 9 picked gives true.
            val full = request.multiple && selected.value.size >= request.maxCount
            LazyColumn(Modifier.fillMaxWidth()) {
                // PickListContent returns a list-building block that is run in this LazyColumn's
                // scope; the empty text is the same whether or not a query is set.
                PickListContent(items, "没有可选的会话", "", { item -> selected.value.any { it.key == item.key } }, full, toggle)
                    .invoke(this)
            }
        }
        with(body) { invoke(sheet) }
    }
}

/** The rows of a picker; [isChecked] and [onToggle] work on user ids. */
@Composable
fun PickList(people: List<PickItem>, query: String, emptyText: String, onToggle: (Long) -> Unit, multiple: Boolean, isChecked: (Long) -> Boolean) {
    // Only Person items can be checked or toggled, by user id; any other kind shows as unchecked
    // and ignores taps. The list is never marked full.
    LazyColumn(Modifier.fillMaxWidth()) {
        // The empty text switches to the not-found text once a query is entered.
        PickListContent(
            people, if (query.isEmpty()) emptyText else "没有找到相关联系人", "",
            { item -> (item as? PickItem.Person)?.let { isChecked(it.user.userId) } == true },
            false,
            { item -> (item as? PickItem.Person)?.let { onToggle(it.user.userId) } },
        ).invoke(this)
    }
}

/** One picker row: the check mark (for several), the avatar and the name. */
@Composable
fun PickRow(pick: PickItem, checked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = LocalImColors.current
    // Clickable when enabled or already checked, so a picked row can still be unpicked after the
    // pick is full.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(enabled = enabled || checked, onClick = onClick)
            .padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check mark follows the same enabled-or-checked rule as the click.
        CheckCircle(checked, enabled || checked)
        Spacer(Modifier.width(12.dp))
        // The avatar follows the item's kind, all at 40 dp.
        when (pick) {
            is PickItem.FileHelper -> FileHelperAvatar(40.dp)
            is PickItem.Person -> Avatar(pick.user.name, pick.user.userId, 40.dp)
            is PickItem.Group -> GroupAvatar(pick.group, 40.dp)
        }
        Spacer(Modifier.width(12.dp))
        // Takes the width left after the check mark and avatar, so long names ellipsize instead of
        // pushing the row.
        Column(Modifier.weight(1f)) {
            Text(pick.name, color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A person shows its department name, a group its member count followed by 人, and the
            // file helper nothing.
            val sub = when (pick) {
                is PickItem.Person -> pick.subtitle
                is PickItem.Group -> "${pick.memberCount}人"
                is PickItem.FileHelper -> ""
            }
            // An empty subtitle drops the second line, so the row shows only the name.
            if (sub.isNotEmpty()) Text(sub, color = c.text4, style = ImType.meta, maxLines = 1)
        }
    }
}

/** The note of an empty picker list. */
@Composable
fun PickListEmpty(title: String, subtitle: String) {
    // A subtitle goes on a second line under the title; without one only the title is shown.
    InlineEmpty(if (subtitle.isEmpty()) title else "$title\n$subtitle")
}

/** Whether [user] can be picked: an active member other than oneself. */
fun pickable(user: User, selfId: Long): Boolean = user.userId != selfId && user.status == 1

/** Whether [user]'s name or its pinyin matches the search [q]. */
fun matches(user: User, q: String): Boolean =
    user.name.contains(q, ignoreCase = true) || user.namePinyin.contains(q, ignoreCase = true) ||
        user.nameInitials.contains(q, ignoreCase = true)

/** [user] as a picker row, with the name of its main department. */
fun person(user: User, index: OrgIndex): PickItem.Person = PickItem.Person(user, index.depts[user.mainDeptId]?.name.orEmpty())

/** Toggles [userId] in the contact pick, keeping within the request's count (one for a single pick). */
fun contactPickerSheetToggle(request: ContactPickRequest, state: MutableState<Set<Long>>, userId: Long) {
    // Unpicking is always allowed first. A single pick replaces the current one, and a full
    // multiple pick ignores new ids. For example, with maxCount 3 and {1, 2, 3} picked, toggling 4
    // changes nothing, while toggling 2 leaves {1, 3}.
    val now = state.value
    state.value = when {
        userId in now -> now - userId
        !request.multiple -> setOf(userId)
        now.size >= request.maxCount -> now
        else -> now + userId
    }
}

/** Confirms sharing a card: the targets, the card's title and a comment; 发送 completes with the comment. */
@Composable
fun ShareConfirmSheet(request: ShareConfirmRequest, onDismiss: () -> Unit) {
    val c = LocalImColors.current
    // Starts from the request's comment and resets when a new request arrives.
    val comment = remember(request) { mutableStateOf(request.comment) }
    // Dismissing completes with null, unlike sending, which completes with the comment string even
    // when it is empty.
    ImBottomSheet({ request.result.complete(null); onDismiss() }) { sheet ->
        Column(Modifier.fillMaxWidth().padding(PAGE_GUTTER)) {
            Text("发送给", color = c.text3, style = ImType.meta)
            // All target names are joined with 、 and cut to two lines.
            Text(request.targets.joinToString("、") { it.name }, Modifier.padding(top = 6.dp), color = c.text, style = ImType.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("[卡片] " + request.card.title, Modifier.padding(top = 12.dp), color = c.text2, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
            im.app.ui.components.ImTextField(comment.value, { comment.value = it }, Modifier.padding(top = 12.dp), placeholder = "给朋友留言")
            im.app.ui.components.PrimaryButton("发送", {
                // The request is completed before the sheet closes, and onDismiss is handed to
                // close.
                request.result.complete(comment.value)
                sheet.close(onDismiss)
            }, Modifier.fillMaxWidth().padding(top = 16.dp))
        }
    }
}

