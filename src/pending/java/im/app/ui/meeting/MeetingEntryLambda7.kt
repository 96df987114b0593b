/*
 * Callbacks for the meeting entry and list screens. One builds the join step for a meeting id and
 * runs it through the guarded entry check; the others fill a LazyListScope with organisation
 * members or grouped friend requests. Each captures its state and handlers at construction and
 * passes them unchanged to the item builders.
 */
package im.app.ui.meeting

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import im.app.meeting.MeetingPrefs

import im.app.AccountSession
import im.app.call.CallActivityControlsLambda2
import im.app.ui.assistant.AssistantHistoryItemsIndexed3
import im.app.ui.chat.ChatInputBarStickerItems2
import im.app.ui.chat.ChatInputBarStickerItems4
import im.app.ui.chat.ChatScreenLambda12
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.OrgMemberPickerFriendItem
import im.app.ui.media.AlbumListItems2
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.friends.FriendScreensNewFriendsItems4
import im.app.ui.media.AlbumListItems3
import im.app.ui.scan.WebLoginScreenLambda3
import im.app.ui.theme.ImColors
import im.core.jsapi.OrgMemberChoice
import im.core.presentation.FriendRequestGroups
import im.core.presentation.OrgPick

import kotlinx.coroutines.CoroutineScope

/** 拿到会议 id 后先经守卫检查再进会 */
internal class MeetingEntryJoinAction(
    private val account: AccountSession,
    private val prefs: MeetingPrefs,
    private val cameraOn: () -> Boolean,
    private val joinState: MutableState<Int>,
    private val joinFlag: MutableState<Boolean>,
    private val context: Context,
    private val entryState: MutableState<Boolean>,
    private val entryFlag: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionState: MutableState<Boolean>
) : (Long) -> Unit {
    /**
     * The join step captures this id along with prefs, the camera check and the join state. It is
     * passed to rememberMeetingEntryGuarded together with the permission launcher and state rather
     * than being called here.
     */
    override operator fun invoke(id: Long) {
        val join = WebLoginScreenLambda3(account, id, prefs, cameraOn, joinState, joinFlag, context, entryState, entryFlag)
        rememberMeetingEntryGuarded(account, entryState, context, permissionLauncher, permissionState, join)
    }
}

/** 组织成员选择列表，空时先放一条提示 */
internal class OrgMemberPickList(
    private val members: List<*>,
    private val emptyText: String,
    private val pick: OrgPick,
    private val options: OrgMemberChoice.Options,
    private val account: AccountSession,
    private val sheetScope: ImBottomSheetScope,
    private val request: OrgMemberPickRequest,
    private val onDone: () -> Unit,
    private val flagState: MutableState<Boolean>,
    private val otherFlagState: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override operator fun invoke(content: LazyListScope) {
        // The placeholder is added before the items call, which still runs with a count of zero,
        // so an empty list shows exactly one hint row under the key "empty".
        if (members.isEmpty()) content.item(key = "empty", content = OrgMemberPickerFriendItem(emptyText, 3))
        // Keys and content types come from builders over the same members list; LazyList keys must
        // be unique, so the key builder must give each member a distinct key.
        content.items(
            count = members.size,
            key = ChatInputBarStickerItems2(ChatScreenLambda12(25), members, 26),
            contentType = ChatInputBarStickerItems4(members, 26),
            itemContent = AssistantHistoryItemsIndexed3(
                members,
                pick,
                options,
                account,
                sheetScope,
                request,
                onDone,
                flagState,
                otherFlagState
            )
        )
    }
}

/** 新朋友请求：每组先放表头，再列该组的请求 */
internal class FriendRequestGroupList(
    private val groups: List<FriendRequestGroups.Group>,
    private val account: AccountSession,
    private val onPrimary: Function1<*, *>,
    private val selectedKeys: MutableState<Set<String>>,
    private val colors: ImColors,
    private val scope: CoroutineScope,
    private val onSecondary: Function1<*, *>,
    private val selectedFriends: MutableState<Set<im.core.model.FriendView>>,
    private val showDialog: MutableState<Boolean>,
    private val dialogFriend: MutableState<im.core.model.FriendView?>
) : (LazyListScope) -> Unit {
    /**
     * Groups are emitted in list order, each header first. Group titles must be distinct, since
     * each header key is "h-" plus the title and LazyList keys must be unique.
     */
    override operator fun invoke(content: LazyListScope) {
        for (group in groups) {
            content.item(key = "h-${group.title}", content = CallActivityControlsLambda2(group, 7))
            val requests = group.requests
            // Each group gets its own items block sized to its requests, but every group shares
            // the same selectedKeys, selectedFriends, showDialog and dialogFriend state objects.
            content.items(
                count = requests.size,
                key = AlbumListItems2(DriveScreensLambda49(21), requests, 18),
                contentType = AlbumListItems3(requests, 14),
                itemContent = FriendScreensNewFriendsItems4(requests, account, onPrimary, selectedKeys, colors, scope, onSecondary, selectedFriends, showDialog, dialogFriend)
            )
        }
    }
}
