/*
 * Fills a lazy list with one row per entry of members. invoke builds a key function, a
 * content-type function and a row renderer from the captured list, then registers all three in a
 * single items call on the given LazyListIntervalContent. Every captured value goes to the row
 * renderer, including the four MutableState holders, so all rows read and write the same removal,
 * error and remark state.
 */
package im.app.ui.group

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.AccountSession
import im.app.`AccountSession$$ExternalSyntheticLambda7`
import im.app.ui.container.`PickerSheetsKt$PickList$lambda$7$lambda$6$$inlined$items$default$2`
import im.app.ui.media.`MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$3`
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
        val keyLambda = `AccountSession$$ExternalSyntheticLambda7`(0.toByte(), 28)
        val list = members
        // The count is read once here, so this interval covers exactly the rows that existed when
        // invoke ran.
        val size = list.size
        val key = `PickerSheetsKt$PickList$lambda$7$lambda$6$$inlined$items$default$2`(keyLambda, list, 20)
        val contentType = `MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$3`(list, 16)
        // The list is passed twice, filling both of the renderer's first two parameters; the rest
        // follow in constructor order.
        val itemContent = `GroupScreensKt$GroupMembersScreen$lambda$132$lambda$131$lambda$130$$inlined$itemsIndexed$default$3`(
            list,
            list,
            managing,
            session,
            permissions,
            onOpenMember,
            pendingRemoval,
            removeError,
            groupId,
            pendingRemark,
            editingRemark,
        )
        // Count, keys and content types all come from the same list, so each key matches its row
        // index; the renderer is wrapped in a ComposableLambdaImpl with tracking turned on.
        content.items(size, key, contentType, ComposableLambdaImpl(-1091073711, itemContent, true))
    }
}
