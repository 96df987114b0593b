/*
 * Builds the body of a lazy list for one of two list screens, chosen by classId. Both branches
 * emit one item per element of list, so an empty list adds no rows.
 */
package im.app.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import im.app.ui.announce.AnnouncementRowItem
import im.app.ui.chat.StickerItemTwo
import im.app.ui.media.AlbumListItem
import im.app.ui.theme.ImColors
import im.data.network.BlockedUser

/**
 * list, state, colors and otherState are captured once and passed to the content-type and row
 * builders, so every row reads the same two states.
 */
class PrivacyScreensLambda2(private val classId: Int, private val list: List<Any>, private val state: MutableState<Any?>, private val colors: ImColors, private val otherState: MutableState<Any?>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        when (classId) {
            0 -> {
                // classId 0 builds content types and blocked-user rows (BlockedItem, as in
                // BlockListScreen), and passes list both as the source and as the divider's list.
                @Suppress("UNCHECKED_CAST")
                scope.items(
                    count = list.size,
                    contentType = AlbumListItem(list, 22),
                    itemContent = { BlockedItem(it, list[it] as BlockedUser, list, state as MutableState<Long>, colors, otherState as MutableState<BlockedUser?>) },
                )
            }
            else -> {
                // Every classId other than 0 uses the StickerItemTwo and AnnouncementRowItem
                // builders instead.
                scope.items(
                    count = list.size,
                    contentType = StickerItemTwo(list, 19),
                    itemContent = { AnnouncementRowItem(list, colors, state, otherState).invoke(this, it, currentComposer, 0) },
                )
            }
        }
    }
}
