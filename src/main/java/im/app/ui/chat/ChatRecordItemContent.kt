/*
 * Renders one entry of a chat record list: an inset divider, the sender's avatar, name and send
 * time, then a body drawn by ItemBody. One ChatRecordItemContent holds every dependency, and it is
 * invoked with a lazy item scope and an index into items. It builds the entry's callbacks from
 * helper actions inside remember, so they are rebuilt only when their keys change. The shared
 * MutableStates playing, apps, copying and viewingPlace are read here and written through those
 * callbacks, so each entry sees the others' updates.
 */
package im.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.app.ui.components.Avatar
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.WorkbenchApp
import im.core.presentation.AudioTaps
import im.core.presentation.CardButton
import im.core.presentation.ChatRecords
import im.core.presentation.InFlightKeys
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.AudioContent
import im.core.protocol.LocationContent
import kotlinx.coroutines.CoroutineScope
import java.time.Instant

/**
 * Carries everything an entry needs, so invoke only takes the position; index must stay within
 * items, because items[index] throws otherwise.
 */
internal class ChatRecordItemContent(
    private val items: List<ChatRecordItem>,
    private val c: ImColors,
    private val record: ChatRecordContent,
    private val audioBase: Long,
    private val account: AccountSession,
    private val openWeb: (String) -> Unit,
    private val viewer: Map<Int, Int>,
    private val nav: ChatRecordNav,
    private val ref: ChatRecordRef,
    private val filePreview: (ChatRecordItem) -> Unit,
    private val audioTaps: AudioTaps,
    private val player: AudioPlayer,
    private val scope: CoroutineScope,
    private val media: MediaFiles,
    private val viewLocation: () -> Unit,
    private val context: Context,
    private val openingApps: InFlightKeys,
    private val openApp: (WorkbenchApp, String?) -> Unit,
    private val sameDay: Boolean,
    private val playing: MutableState<Long?>,
    private val apps: MutableState<List<WorkbenchApp>>,
    private val copying: MutableState<Any?>,
    private val viewingPlace: MutableState<LocationContent?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Column {
            val colors = c
            // The first entry gets no divider; every later one draws a 1dp line above itself.
            if (index > 0) {
                // The 62dp start inset is 16dp row padding + 36dp avatar + 10dp spacer, so the
                // line begins under the name column.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 62.dp).height(1.dp).background(colors.border),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A missing user, or a blank name, falls back to a fixed label, so Avatar and the
                // name Text always get a non-blank string.
                val sender = record.user(item.senderId)?.name?.takeIf { it.isNotBlank() } ?: "未知用户"
                Avatar(
                    name = sender,
                    userId = item.senderId,
                    size = 36.dp,
                    avatarUrl = record.user(item.senderId)?.avatar.orEmpty(),
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = sender,
                            modifier = Modifier.weight(1f),
                            color = colors.text3,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = ImType.caption,
                        )
                        Spacer(Modifier.width(8.dp))
                        // item.ts is read as epoch milliseconds and shown in ChatRecords.ZONE, not
                        // the device zone.
                        val z = Instant.ofEpochMilli(item.ts).atZone(ChatRecords.ZONE)
                        val hm = "%02d:%02d".format(z.hour, z.minute)
                        // If sameDay is set, only "09:05" is shown; otherwise the month and day
                        // come first, e.g. "3月7日 09:05".
                        val label = if (sameDay) hm else "${z.monthValue}月${z.dayOfMonth}日 $hm"
                        Text(text = label, color = colors.text4, style = ImType.note)
                    }
                    Spacer(Modifier.height(4.dp))
                    // isPlaying compares the shared playing id with audioBase - index; for
                    // example, audioBase 1000 and index 3 give 997, so only one entry at a time
                    // reads as playing.
                    ItemBody(
                        item = item,
                        playing = playing.value == audioBase - index,
                        apps = apps.value,
                        owner = account.userId,
                        onLink = openWeb,
                        onLongPress = remember { { value: String -> copying.value = value } },
                        onMedia = remember(viewer, index, nav, ref) { ChatRecordScreenKtRecordList21211131(viewer, index, nav, ref) },
                        onFile = remember(filePreview, item, sender) { { filePreview(item) } },
                        onAudio = remember(audioBase, index, audioTaps, player, scope, media) {
                            // Uses the same audioBase and index, so the id this callback plays
                            // under should match the one tested for isPlaying above.
                            val play = ChatRecordScreenKtRecordList21211151(audioBase, index, audioTaps, player, scope, media);
                            { audio: AudioContent -> play(audio.url) }
                        },
                        onLocation = remember(viewLocation) { { place: LocationContent -> viewingPlace.value = place; viewLocation() } },
                        onOpenRecord = remember(nav, ref, index) { { nav.open.invoke(ref.copy(path = ref.path + index)) } },
                        onCardAction = remember(context, media, openingApps, scope, account, openApp) {
                            // Passes openingApps so that apps already being opened can be tracked
                            // across all entries, not per row.
                            { button: CardButton -> openCardAction(button, scope, account, openingApps, apps.value, openApp, openWeb) }
                        },
                    )
                }
            }
        }
    }
}
