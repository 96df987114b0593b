/*
 * Fills a lazy list with one row per entry of members. invoke builds a key function, a
 * content-type function and a row renderer from the captured list, then registers all three in a
 * single items call on the given LazyListIntervalContent. Every captured value goes to the row
 * renderer, including the four MutableState holders, so all rows read and write the same removal,
 * error and remark state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package im.app.ui.group

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.AccountSessionLambda7
import im.app.ui.chat.StickerPageItemKey
import im.app.ui.media.AlbumListItems3
import im.core.model.GroupMember
import im.core.model.User
import im.core.presentation.GroupPermissions

class GroupScreensKtLambda11(
    private val members: List<*>,
    private val managing: Boolean,
    private val session: AccountSession,
    private val permissions: GroupPermissions,
    private val onOpenMember: (Any?) -> Unit,
    private val pendingRemoval: MutableState<Any?>,
    private val removeError: MutableState<Any?>,
    private val groupId: Long,
    private val pendingRemark: MutableState<Any?>,
    private val editingRemark: MutableState<Any?>,
) : (LazyListIntervalContent) -> Unit {
    override fun invoke(content: LazyListIntervalContent) {
        val keyLambda = AccountSessionLambda7(0.toByte(), 28)
        val list = members
        // The count is read once here, so this interval covers exactly the rows that existed when
        // invoke ran.
        val size = list.size
        // itemsIndexed keys take the index and the member (kind 1 of the key class).
        val key = StickerPageItemKey(keyLambda, list, 1)
        val contentType = AlbumListItems3(list, 16)
        // The list is passed twice, filling both of the renderer's first two parameters; the rest
        // follow in constructor order.
        val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
            GroupMemberItem(
                list as List<GroupMember>,
                list as List<GroupMember>,
                managing,
                session,
                permissions,
                onOpenMember,
                pendingRemoval as MutableState<Map<Long, User>>,
                removeError as MutableState<Long>,
                groupId,
                pendingRemark as MutableState<GroupMember?>,
                editingRemark as MutableState<GroupMember?>,
                index,
            )
        }
        // Count, keys and content types all come from the same list, so each key matches its row
        // index; the renderer draws each member row.
        content.items(size, key, contentType, itemContent)
    }
}
