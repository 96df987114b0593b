/*
 * Builds the row composables for several list screens: conversations with file counts, message
 * reminders, group members, drive permission grants, drive transfers, an invite picker and blocked
 * users. Each row reads shared MutableState holders passed in by its screen. Taps are not acted on
 * here; they write into those holders (a selection set, a picked list, a menu, removal, unblock or
 * detail target) or call the caller's callbacks, and the owning screen reacts to the change. Click
 * lambdas are wrapped in remember, keyed on the values they capture, so the same instance is kept
 * across recompositions until a key changes.
 */
package im.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.CheckCircle
import im.app.ui.components.Divider
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PersonRow
import im.app.ui.components.WorkStatusTag
import im.app.ui.drive.GrantRow
import im.app.ui.drive.TransferRow
import im.app.ui.drive.subjectName
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.DriveTransfer
import im.core.model.Friend
import im.core.model.User
import im.core.presentation.DriveUi
import im.core.presentation.MessageReminder
import im.core.presentation.OrgTree
import im.core.presentation.ProfileRules
import im.core.protocol.DriveGrant
import im.data.network.BlockedUser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One conversation row in the chat files list; tapping toggles selection while selecting. */
@Composable
internal fun ChatFilesItem(
    entry: Pair<Long, Long>,
    account: AccountSession,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    openConversation: (Long) -> Unit,
) {
    // The pair holds the conversation id first and its file count second.
    val convId = entry.first
    val fileCount = entry.second
    val isSelecting = selecting.value
    val isSelected = convId in selected.value
    // The lambda reads selecting.value and selected.value when the row is tapped, not the
    // isSelecting and isSelected snapshots above. This is why it can stay remembered while the
    // selection changes.
    val onClick: () -> Unit = remember(convId, openConversation) {
        {
            if (selecting.value) {
                // Assigning a new set, not mutating the old one, is what notifies readers of the
                // state. For example, with {3, 5} selected, tapping 5 gives {3} and tapping 7
                // gives {3, 5, 7}.
                selected.value = if (convId in selected.value) selected.value - convId else selected.value + convId
            } else {
                openConversation(convId)
            }
        }
    }
    ChatFilesRow(account, convId, fileCount, isSelecting, isSelected, onClick)
}

@Composable
internal fun ReminderItem(
    reminder: MessageReminder,
    zone: ZoneId?,
    colors: ImColors,
    menuTarget: MutableState<MessageReminder?>,
    onOpen: (Long, Long) -> Unit,
) {
    // A long press only records the reminder in menuTarget; the screen that owns that state
    // decides what to show.
    val onLongClick: () -> Unit = remember(reminder) { { menuTarget.value = reminder } }
    val onClick: () -> Unit = remember(onOpen, reminder) { { onOpen(reminder.cid, reminder.seq) } }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = PAGE_GUTTER, vertical = 12.dp)
    ) {
        // The caller must pass a non-null zone; a null zone throws here.
        val zoneId = zone!!
        val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(reminder.at), zoneId)
        // Today is taken from the system clock in the same zone, so the comparison below is by
        // calendar day in that zone, not by elapsed hours.
        val today = LocalDate.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), zoneId)
        // Hour and minute are zero-padded, so 9:05 becomes "09:05".
        val clock = String.format("%02d:%02d", time.hour, time.minute)
        // Today / tomorrow get a relative prefix, other days show month and day
        val label = when (time.toLocalDate()) {
            today -> "今天 $clock"
            // Past days, including yesterday, fall through to the month-and-day form; only today
            // and the following day get a relative word.
            today.plusDays(1L) -> "明天 $clock"
            else -> "${time.monthValue}月${time.dayOfMonth}日 $clock"
        }
        Text(label, color = colors.text, style = ImType.body)
        // The conversation name and the reminder text share a single line and are cut with an
        // ellipsis.
        Text(
            "${reminder.convName} · ${reminder.line}",
            Modifier.padding(top = 3.dp),
            color = colors.text3,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ImType.caption,
        )
    }
    // The divider sits outside the clickable Column, so it is not part of the tap area.
    Divider()
}

@Composable
internal fun MemberItem(
    index: Int,
    entry: Pair<Long, User?>,
    members: List<*>,
    friends: MutableState<Map<Long, Friend>>,
    colors: ImColors,
    onOpen: (Long) -> Unit,
) {
    val userId = entry.first
    val user = entry.second
    // When the user is not loaded, a placeholder built from the id is shown instead of a name.
    val name = user?.name ?: "用户$userId"
    // A user that is not loaded is never treated as disabled.
    val disabled = user != null && user.isDisabled
    val friend = friends.value[userId]
    // A non-blank friend remark replaces the user's own name
    val title = friend?.remark?.takeIf { !it.isBlank() } ?: name
    // The members list is used only for its last index, so every row except the last gets a
    // divider.
    val showDivider = index != members.lastIndex
    val trailing: (@Composable () -> Unit)? = if (disabled) {
        { Text("已停用", color = colors.text3, style = ImType.caption) }
    } else {
        null
    }
    val onClick: () -> Unit = remember(onOpen, userId) { { onOpen(userId) } }
    // The avatar uses the user's own name while the title may show the friend remark.
    PersonRow(
        name = title,
        avatar = { Avatar(name, userId, 40.dp, disabled) },
        disabled = disabled,
        showDivider = showDivider,
        trailing = trailing,
        workStatus = user?.workStatus,
        onClick = onClick,
    )
}

@Composable
internal fun GrantItem(
    grant: DriveGrant,
    userNames: MutableState<Map<Long, String>>,
    groupNames: MutableState<Map<Long, String>>,
    canEdit: MutableState<Boolean>,
    removing: MutableState<DriveGrant?>,
) {
    val subjectType = grant.subjectType
    val subjectId = grant.subjectId
    // The display name is resolved from the shared user and group name maps by subject type and
    // id.
    val name = subjectName(userNames, groupNames, subjectType, subjectId)
    val role = DriveUi.roleName(grant.role)
    // When editing is not allowed, GrantRow receives a null remove action.
    val onRemove: (() -> Unit)? = if (canEdit.value) {
        // Removal only records the grant in the removing state for the screen to handle.
        remember(grant) { { removing.value = grant } }
    } else {
        null
    }
    GrantRow(subjectType, subjectId, name, null, role, onRemove)
}

@Composable
internal fun TransferItem(
    transfer: DriveTransfer,
    progress: MutableState<Map<String, Long>>,
    scope: CoroutineScope,
    session: AccountSession,
    detail: MutableState<DriveTransfer?>,
) {
    // Live progress wins over the persisted byte count
    val done = progress.value[transfer.taskId] ?: transfer.doneBytes
    // Cancelling is launched in the caller's scope and not awaited, so the tap returns at once.
    val onCancel: () -> Unit = remember(scope, transfer, session) {
        { scope.launch { session.drive.transfers.cancel(transfer.taskId) } }
    }
    // Tapping records the transfer in detail for the screen to open.
    val onClick: () -> Unit = remember(transfer) { { detail.value = transfer } }
    TransferRow(transfer, done, onCancel, onClick)
}

@Composable
internal fun InviteItem(
    user: User,
    colors: ImColors,
    members: MutableState<Set<Long>>,
    picked: MutableState<List<Long>>,
    tenantId: MutableState<Long>,
) {
    // Users who are already in the group are shown checked and cannot be toggled.
    val inGroup = user.userId in members.value
    val checked = inGroup || user.userId in picked.value
    val onToggle: () -> Unit = remember(user) {
        {
            // The picked list keeps the order of picking. For example, with [4, 9] picked, tapping
            // 4 gives [9] and tapping 2 gives [9, 2].
            picked.value = if (user.userId in picked.value) picked.value - user.userId else picked.value + user.userId
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(if (checked && !inGroup) colors.fillMute else colors.surface, RectangleShape)
            .clickable(enabled = !inGroup, onClick = onToggle)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckCircle(checked, !inGroup)
        Spacer(Modifier.width(12.dp))
        Avatar(user.name, user.userId, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                user.name,
                color = colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = ImType.rowTitle,
            )
            // If the organisation suffix for the current tenant is empty, the IM id label is used
            // instead.
            var suffix = OrgTree.suffix(user, tenantId.value)
            if (suffix.isEmpty()) {
                suffix = ProfileRules.imIdLabel(user)
            }
            Text(
                if (inGroup) "已在群里" else suffix,
                color = colors.text3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = ImType.caption,
            )
        }
        WorkStatusTag(user.workStatus, null, 8.dp)
    }
}

@Composable
internal fun BlockedItem(
    index: Int,
    blocked: BlockedUser,
    items: List<*>,
    tenantId: MutableState<Long>,
    colors: ImColors,
    unblocking: MutableState<BlockedUser?>,
) {
    val user = blocked.user
    // An empty suffix becomes null, so the row gets no subtitle.
    val suffix = OrgTree.suffix(user, tenantId.value).takeIf { it.isNotEmpty() }
    // The last row has no divider.
    val showDivider = index < items.lastIndex
    // Tapping the row only records the blocked entry in unblocking; the screen acts on it.
    val onClick: () -> Unit = remember(blocked) { { unblocking.value = blocked } }
    PersonRow(
        name = user.name,
        avatar = { Avatar(user.name, user.userId, 40.dp) },
        subtitle = suffix,
        showDivider = showDivider,
        trailing = { Text("解除", color = colors.text3, style = ImType.caption) },
        onClick = onClick,
    )
}
