/*
 * Builds the body of a lazy list for one of two list screens, chosen by classId. Both branches
 * emit one item per element of list, so an empty list adds no rows.
 */
package im.app.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import im.app.AccountSessionItem
import im.app.ui.announce.AnnouncementRowsItem
import im.app.ui.chat.StickerItem
import im.app.ui.chat.StickerItemTwo
import im.app.ui.container.PickListItem
import im.app.ui.media.AlbumListItem
import im.app.ui.theme.ImColors

/**
 * list, state, colors and otherState are captured once and passed to the key, content-type and row
 * builders, so every row reads the same two states.
 */
class PrivacyScreensLambda2(private val classId: Int, private val list: List<Any>, private val state: MutableState<Any?>, private val colors: ImColors, private val otherState: MutableState<Any?>) : LazyListScope.() -> Unit {
    override fun invoke(scope: LazyListScope) {
        when (classId) {
            0 -> {
                // classId 0 builds keys, content types and rows from PickListItem, AlbumListItem
                // and ChatFilesItem, and passes list twice to ChatFilesItem.
                scope.items(
                    count = list.size,
                    key = PickListItem(FontSizeItem(1), list, 26),
                    contentType = AlbumListItem(list, 22),
                    itemContent = ChatFilesItem(list, list, state, colors, otherState, 6),
                )
            }
            else -> {
                // Every classId other than 0 uses the StickerItem and AnnouncementRowsItem
                // builders instead.
                scope.items(
                    count = list.size,
                    key = StickerItem(AccountSessionItem(0, 13), list, 19),
                    contentType = StickerItemTwo(list, 19),
                    itemContent = AnnouncementRowsItem(list, colors, state, otherState),
                )
            }
        }
    }
}
