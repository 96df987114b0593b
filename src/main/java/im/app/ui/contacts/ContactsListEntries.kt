/*
 * The rows ContactsListContent puts in the contacts list: the fixed entry tiles (file helper, my
 * groups, tenant links, organisation), the empty placeholder, friend and external rows, the
 * external header and the closing count. Each is drawn with the contacts screen's own pieces
 * (EntryRow, FriendRow, SectionHeader, the file-helper avatar and the colour tiles).
 */
package im.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.EmptyState
import im.app.ui.components.EntryTileColors
import im.app.ui.components.FileHelperAvatar
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.GroupInfo
import im.core.presentation.Badge
import im.core.presentation.FriendIndex

@Composable
internal fun FileHelperEntry(open: () -> Unit) =
    EntryRow("文件传输助手", Badge.None, true, open) { FileHelperAvatar(40.dp) }

@Composable
internal fun GroupsEntry(groups: List<GroupInfo>, isPersonal: Boolean, open: () -> Unit) =
    EntryRow(R.drawable.ic_groups, Color(EntryTileColors.Groups.toULong()), "我的群组", Badge.None, true, open)

@Composable
internal fun LinksEntry(open: () -> Unit, isPersonal: Boolean) =
    EntryRow(R.drawable.ic_account_tree, Color(EntryTileColors.TenantLinks.toULong()), "点对点互通", Badge.None, !isPersonal, open)

@Composable
internal fun OrgEntry(open: () -> Unit) =
    EntryRow(R.drawable.ic_contacts, Color(EntryTileColors.Org.toULong()), "通讯录", Badge.None, false, open)

@Composable
internal fun EmptyEntry(onAction: () -> Unit) =
    EmptyState(R.drawable.ic_contacts, "还没有联系人", actionLabel = "添加好友", onAction = onAction)

@Composable
internal fun ContactRow(item: FriendIndex.Entry, onClick: () -> Unit) = FriendRow(item, false, onClick)

@Composable
internal fun ExternalGroupHeader() = SectionHeader("外部联系人")

@Composable
internal fun ExternalRow(item: FriendIndex.Entry, onClick: () -> Unit) = FriendRow(item, false, onClick)

/** "N 位联系人" under the list; a tap flips [expanded]. */
@Composable
internal fun CountEntry(sections: List<FriendIndex.Section>, externals: List<FriendIndex.Entry>, colors: ImColors, expanded: MutableState<Boolean>) {
    val count = sections.sumOf { it.entries.size } + externals.size
    Box(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        Text("${count}位联系人", color = colors.text4, style = ImType.meta)
    }
}
