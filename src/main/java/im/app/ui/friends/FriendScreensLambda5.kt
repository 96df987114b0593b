/*
 * Fills a lazy list with one row per element of subject, in one of two layouts. Both constructors
 * take the same types and differ only in where ImColors and the MutableState sit, and that order
 * alone sets classId. invoke passes the list, the Function1, the colors and the state into the
 * per-row content lambda. It also builds key and content-type lambdas over the same list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package im.app.ui.friends

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import im.app.AccountSessionLambda7
import im.app.ui.media.AlbumListItems2 as PickListItems2
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.media.AlbumListItems3
import im.app.ui.announce.AnnouncementRowItem as AnnouncementRowItems4
import im.app.ui.chat.StickerPageItems2
import im.app.ui.chat.StickerPageItems4
import im.app.ui.me.MemberItem
import im.core.model.Friend
import im.core.model.User
import im.app.ui.theme.ImColors

// LazyColumn content builder; classId selects which list layout is emitted.
class FriendScreensLambda5 private constructor(
    val classId: Int,
    val subject: List<*>,
    val second: Function1<*, *>,
    val third: ImColors,
    val onClick: MutableState<*>,
) : Function1<LazyListIntervalContent, Unit> {

    constructor(subject: List<*>, second: Function1<*, *>, onClick: MutableState<*>, third: ImColors) :
        this(1, subject, second, third, onClick)

    constructor(subject: List<*>, second: Function1<*, *>, third: ImColors, onClick: MutableState<*>) :
        this(0, subject, second, third, onClick)

    override fun invoke(content: LazyListIntervalContent) {
        when (classId) {
            // Layout 0 puts a fixed header item keyed "h" first, so an empty list still shows that
            // header. No row key may also be "h", since a lazy list rejects duplicate keys.
            0 -> { content.item(key = "h", content = FriendScreensSingletons.`getLambda$574221709`())
                val keys = DriveScreensLambda49(22)
                val size = subject.size
                content.items(
                    count = size,
                    key = PickListItems2(keys, subject, 16),
                    contentType = AlbumListItems3(subject, 12),
                    itemContent = { i -> AnnouncementRowItems4(subject, second, third, onClick).invoke(this, i, currentComposer, 0) },
                ) }
            else -> {
                // Layout 1 emits rows only, with no header, so an empty list leaves this content
                // empty.
                val keys = AccountSessionLambda7(0.toByte(), 21)
                val size = subject.size
                content.items(
                    count = size,
                    key = StickerPageItems2(keys, subject, 22),
                    contentType = StickerPageItems4(subject, 22),
                    itemContent = { i -> MemberItem(i, subject[i] as Pair<Long, User?>, subject, onClick as MutableState<Map<Long, Friend>>, third, second as (Long) -> Unit) },
                ) }
        }
    }
}
