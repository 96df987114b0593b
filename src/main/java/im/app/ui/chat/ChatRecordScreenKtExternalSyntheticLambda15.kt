/*
 * Fills a lazy list with a chat record: a keyed date header, one row per record item and a keyed
 * footer. Every captured value is forwarded unchanged to each ChatRecordItemContent row. That includes
 * colors, the session, the audio player and tap tracker, media files, navigation, the same-day
 * flag and the playing, apps, copying and viewing-place states. So all rows read and write the
 * same MutableState objects.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.app.ui.theme.ImColors
import im.core.presentation.AudioTaps
import im.core.presentation.InFlightKeys
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.LocationContent
import im.core.model.WorkbenchApp
import kotlinx.coroutines.CoroutineScope

internal class ChatRecordScreenKtExternalSyntheticLambda15(
    val content: ChatRecordContent,
    val colors: ImColors,
    val audioBase: Long,
    val account: AccountSession,
    val openWeb: (String) -> Unit,
    val viewer: Map<Int, Int>,
    val nav: ChatRecordNav,
    val ref: ChatRecordRef,
    val filePreview: (ChatRecordItem) -> Unit,
    val audioTaps: AudioTaps,
    val player: AudioPlayer,
    val scope: CoroutineScope,
    val media: MediaFiles,
    val viewLocation: () -> Unit,
    val context: Context,
    val openingApps: InFlightKeys,
    val openApp: (WorkbenchApp, String?) -> Unit,
    val sameDay: Boolean,
    val playing: MutableState<Long?>,
    val apps: MutableState<List<WorkbenchApp>>,
    val copying: MutableState<Any?>,
    val viewingPlace: MutableState<LocationContent?>,
) : (LazyListScope) -> Unit {

    // Date header, one row per record item, then a bottom spacer item.
    override fun invoke(lazyList: LazyListScope) {
        // The fixed string keys set the header and footer apart from the item rows, which get no
        // explicit key here and are tracked by position.
        lazyList.item(key = "date") {
            RecordDateHeader(content)
        }
        // The index handed to each row is its position in content.items, and an empty list emits
        // only the header and footer.
        lazyList.itemsIndexed(content.items) { index, item ->
            ChatRecordItemContent(
                content.items, colors, content, audioBase, account, openWeb, viewer, nav, ref, filePreview,
                audioTaps, player, scope, media, viewLocation, context, openingApps, openApp, sameDay,
                playing, apps, copying, viewingPlace,
            )(this, index)
        }
        lazyList.item(key = "bottom") {
            RecordListFooter()
        }
    }
}
