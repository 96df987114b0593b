/*
 * Builds Compose pieces used by the settings, assistant, media, chat and group screens. They
 * include settings rows, a media grid cell, an account switcher list and group member rows. Each
 * piece reads MutableState or plain values from its caller and reports taps through callbacks, so
 * the screens own the state and decide what each action does. The only writes made here go back
 * into state the caller owns, such as selected and openWithSheet.
 */
package im.app.ui.me

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jk.im.R
import im.app.media.AttachmentImage
import im.app.ui.assistant.AssistantMemoryEditPage
import im.app.ui.chat.HistoryRetryPill
import im.app.ui.components.ImIcon
import im.app.ui.components.MenuRow
import im.app.ui.components.NetImage
import im.app.ui.components.NetImageState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PersonRow
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.rememberNetImageState
import im.app.ui.theme.AppearanceSetting
import im.app.ui.theme.FontSizeSetting
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.GroupInfo
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.CardUi
import im.core.presentation.DeviceAccountRow
import im.core.presentation.FontSizes
import im.core.presentation.GroupPermissions
import im.core.presentation.MediaCell
import im.core.presentation.OrgTree
import im.core.protocol.AssistantMemory
import im.core.sync.SendChain
import im.data.network.AssistantApi
import java.util.Locale

@Composable
fun SettingsSection4(ColumnScope: ColumnScope, storageBytes: MutableState<Long?>, openNotifications: () -> Unit, openAppearance: () -> Unit, openFontSize: () -> Unit, openStorage: () -> Unit, openWithKeys: MutableState<List<String>>, openWithSheet: MutableState<Boolean>) {
    // storageBytes stays null until loadStorageBytes stores a total, and a null value here means
    // the storage row shows no trailing text.
    val s: String? = storageBytes.value?.let { CardUi.format(it) }
    MenuRow(R.drawable.ic_notifications, "消息通知", null, true, false, openNotifications)
    MenuRow(R.drawable.ic_appearance, "外观", AppearanceSetting.mode.label, true, false, openAppearance)
    // The saved level goes through FontSizes.clamp before it indexes LEVELS, so this lookup relies
    // on clamp returning an index inside that list.
    MenuRow(R.drawable.ic_font_size, "字体大小", FontSizes.LEVELS[FontSizes.clamp(FontSizeSetting.level)].label, true, false, openFontSize)
    MenuRow(R.drawable.ic_folder_open, "存储空间", s, true, false, openStorage)
    // Shows how many file types have a chosen handler, if any.
    val size = openWithKeys.value.size
    // With three handler keys the row shows "3 种", and with none it shows nothing. A tap sets
    // openWithSheet instead of calling a callback, so the caller's sheet opens when it sees that
    // state change.
    MenuRow(R.drawable.ic_grid_view, "文件打开方式", if (size > 0) "$size 种" else null, false, false) { openWithSheet.value = true }
}

@Composable
internal fun BoxScope.AssistantMemoryEditOverlay(chain: AssistantApi, memory: AssistantMemory?, kinds: List<AssistantMemory>, onAddKind: (AssistantMemory) -> Unit, onPickKind: () -> Unit, onClose: () -> Unit, onDelete: () -> Unit) {
    // The option list is rebuilt from kinds on every composition, so adding to the
    // SnapshotStateList updates the edit page's choices.
    val options = AssistantMemoryUi.options(kinds)
    AssistantMemoryEditPage(chain, memory, options, onAddKind, onPickKind, onClose, onDelete)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyGridItemScope.MediaGridCell(cell: MediaCell, colors: ImColors, selected: MutableState<MediaCell?>, onOpen: (String, NetImageState, MediaCell) -> Unit) {
    // The URL is picked before the Box so that a single image state can serve both the thumbnail
    // and the click handler.
    val thumbUrl = when (cell) {
        is MediaCell.Image -> cell.thumbUrl.orEmpty()
        is MediaCell.Video -> cell.thumbUrl.orEmpty()
    }
    // This is called for every cell, even a video with an empty thumbUrl, which keeps the
    // remembered calls in the same order on each composition. The same state object goes to
    // NetImage and to onOpen, so the opener sees how far this thumbnail has loaded.
    val imageState = rememberNetImageState(thumbUrl)
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(1f)
            .background(colors.fillQuiet)
            .combinedClickable(
                onLongClick = { selected.value = cell },
                onClick = { onOpen(thumbUrl, imageState, cell) }
            ),
        contentAlignment = Alignment.Center
    ) {
        when (cell) {
            is MediaCell.Image -> {
                NetImage(AttachmentImage(thumbUrl, false), null, Modifier.fillMaxSize(), state = imageState)
            }
            is MediaCell.Video -> {
                val videoThumb = thumbUrl
                if (videoThumb.isNotEmpty()) {
                    NetImage(AttachmentImage(videoThumb, false), "视频", Modifier.fillMaxSize(), state = imageState)
                    // The play icon and the duration are drawn only while the thumbnail has not
                    // failed, so a broken image has no overlay.
                    if (!imageState.failed) {
                        ImIcon(R.drawable.ic_play_circle, Color.White, 28.dp)
                    }
                    if (!imageState.failed) {
                        Text(
                            OrgTree.duration(cell.durationMs),
                            Modifier.align(Alignment.BottomEnd).padding(end = 4.dp, bottom = 2.dp),
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 11.sp,
                                shadow = Shadow(Color.Black.copy(alpha = 0.6f), Offset(0f, 1f), 3f)
                            )
                        )
                    }
                } else {
                    // No thumbnail: show the file extension instead.
                    ImIcon(R.drawable.ic_play_circle, colors.text3, 28.dp)
                    // The label is the text after the last dot, upper-cased and cut to six
                    // characters. For example, "clip.mp4" gives "MP4", "movie.webmhd7x" gives
                    // "WEBMHD", and a name with no dot gives an empty label.
                    Text(
                        cell.name.orEmpty().substringAfterLast('.', "").uppercase(Locale.ROOT).take(6),
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp),
                        color = colors.text4,
                        style = ImType.meta
                    )
                }
            }
        }
    }
}

@Composable
fun LazyItemScope.HistoryRetryItem(onRetry: () -> Unit) {
    HistoryRetryPill(onRetry)
}

@Composable
fun GroupMembersSection(ColumnScope: ColumnScope, members: MutableState<List<*>>, memberInfo: MutableState<Map<*, *>>, permissions: GroupPermissions, onMemberClick: (String) -> Unit, onInvite: () -> Unit, info: GroupInfo, onViewAll: () -> Unit) {
    // The member list, the info map, the invite permission and the invite callback are passed to
    // MemberGrid unchanged.
    MemberGrid(members.value, memberInfo.value, permissions.canInvite, onMemberClick, onInvite)
    RowDivider()
    // The count comes from info.memberCount, not from the size of members, so it can show the full
    // group size while the grid holds fewer members.
    MenuRow(null, "查看全部群成员", "${info.memberCount} 人", false, false) { onViewAll() }
}

/** 群成员宫格：成员头像和名字，点开成员；可邀请时末尾一个「邀请」。 */
@Composable
private fun MemberGrid(members: List<*>, users: Map<*, *>, canInvite: Boolean, onMemberClick: (String) -> Unit, onInvite: () -> Unit) {
    val colors = im.app.ui.theme.LocalImColors.current
    androidx.compose.foundation.layout.FlowRow(Modifier.fillMaxWidth().padding(PAGE_GUTTER), androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp), androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
        members.filterIsInstance<im.core.model.GroupMember>().forEach { m ->
            val u = users[m.userId] as im.core.model.User?
            androidx.compose.foundation.layout.Column(Modifier.size(56.dp, 72.dp).clickable { onMemberClick(m.userId.toString()) }, horizontalAlignment = Alignment.CenterHorizontally) {
                im.app.ui.components.Avatar(u?.name ?: "", m.userId, 48.dp)
                Text(m.nickname.ifBlank { u?.name ?: "用户${m.userId}" }, color = colors.text3, style = ImType.caption, maxLines = 1)
            }
        }
        if (canInvite) im.app.ui.components.TextLink("邀请", Modifier.padding(top = 14.dp), onInvite)
    }
}

@Composable
fun SwitchAccountSection(ColumnScope: ColumnScope, rows: List<DeviceAccountRow>, colors: ImColors, avatar: @Composable (DeviceAccountRow) -> Unit, trailing: @Composable (DeviceAccountRow) -> Unit, onSwitch: (DeviceAccountRow) -> Unit, onAddAccount: () -> Unit) {
    for (row in rows) {
        // Accounts without a name are shown by their phone number.
        val name = if (row.name.length == 0) row.phone else row.name
        // A named account shows its phone number as a subtitle, while an unnamed one already uses
        // the phone as its title and gets no subtitle.
        val phone = if (row.name.length > 0) row.phone else null
        // Tapping anywhere on the row calls onSwitch with that account, and needsLogin is passed
        // on so the row can mark accounts that must sign in again.
        PersonRow(name, { avatar(row) }, null, phone, row.needsLogin, null, false, true, 0.dp, false, null, { trailing(row) }, null) { onSwitch(row) }
    }
    // The add-account row always follows the list, so it is still shown when rows is empty.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = ROW_HEIGHT)
            .clickable { onAddAccount() }
            .padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceSoft),
            contentAlignment = Alignment.Center
        ) {
            ImIcon(R.drawable.ic_add, colors.text2, 22.dp)
        }
        Text("添加账号", Modifier.padding(start = 12.dp), color = colors.text, style = ImType.panel)
    }
}
