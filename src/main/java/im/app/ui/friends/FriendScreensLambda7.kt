/*
 * Fills a lazy list with one row per element of subject, in one of two layouts picked by which
 * constructor ran. The two constructors differ only in the position of ImColors and the first
 * MutableState. Each row is drawn by AddFriendScreenItems4, which gets the list, the Function1,
 * the colors and both states. Key and content-type lambdas are built over the same list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package im.app.ui.friends

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.app.ui.media.AlbumListItems2 as PickListItems2
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.media.AlbumListItems3
import im.app.ui.theme.ImColors

// LazyColumn content builder; classId selects which list layout is emitted.
class FriendScreensLambda7 private constructor(
    val classId: Int,
    val subject: List<*>,
    val second: Function1<*, *>,
    val third: MutableState<*>,
    val onClick: ImColors,
    val dc: MutableState<*>,
) : Function1<LazyListIntervalContent, Unit> {

    constructor(subject: List<*>, second: Function1<*, *>, third: MutableState<*>, onClick: ImColors, dc: MutableState<*>) :
        this(0, subject, second, third, onClick, dc)

    constructor(subject: List<*>, second: Function1<*, *>, onClick: ImColors, third: MutableState<*>, dc: MutableState<*>) :
        this(1, subject, second, third, onClick, dc)

    override fun invoke(content: LazyListIntervalContent) {
        when (classId) {
            0 -> { content.item(key = "h", content = FriendScreensSingletons.`getLambda$_767290707`())
                val keys = DriveScreensLambda49(20)
                val size = subject.size
                content.items(
                    count = size,
                    key = PickListItems2(keys, subject, 17),
                    contentType = AlbumListItems3(subject, 13),
                    itemContent = { i -> AddFriendItemContent(subject, second as (Long) -> Unit, third as State<Long>, onClick, dc)(this, i) },
                ) }
            else -> {
                val keys = DriveScreensLambda49(24)
                val size = subject.size
                content.items(
                    count = size,
                    key = PickListItems2(keys, subject, 19),
                    contentType = AlbumListItems3(subject, 15),
                    itemContent = { i -> AddFriendItemContent(subject, second as (Long) -> Unit, onClick, third as State<Long>, dc)(this, i) },
                )
                // Layout 1 ends with a fixed item keyed "privacy" after all rows, shown even when
                // the list is empty. No row key may equal "privacy".
                content.item(key = "privacy", content = PhoneContactsScreenSingletons.`getLambda$_442041476`()) }
        }
    }
}
