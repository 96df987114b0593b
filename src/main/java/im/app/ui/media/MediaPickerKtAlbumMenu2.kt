/*
 * Renders one of three unrelated blocks, chosen by classId, and casts its loosely typed
 * constructor arguments to whatever that block needs. Case 0 draws the album list. Case 1 draws a
 * list of login sessions with a click handler only on sessions not in use. Any other classId draws
 * a feedback card with type and status tags, a time line, selectable content and optional
 * screenshots. The same fields mean different things in each case, so a caller must pass values
 * that match the classId it sets.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.login.LoginScreenLambda1
import im.app.ui.me.DeviceRow
import im.app.ui.me.feedback.FeedbackStatusTag
import im.core.presentation.AlbumGroup
import im.core.presentation.AlbumImage
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.currentComposer
import im.app.ui.me.feedback.Screenshots
import im.app.ui.me.feedback.feedbackContentText
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.LoginSession
import im.core.presentation.Feedbacks
import im.data.network.FeedbackDto
import java.time.ZoneId

internal class MediaPickerKtAlbumMenu2(
    private val albums: Any?,
    private val byId: Any?,
    private val current: Long,
    private val onPick: Any?,
    private val classId: Int,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: Any) {
        // Any classId other than 0 or 1 falls through to the feedback card. A mismatch between
        // classId and the argument types fails at the cast with a ClassCastException.
        when (classId) {
            0 -> AlbumList(albums as List<AlbumGroup>, current, byId as Map<Long, AlbumImage>, onPick as (Long) -> Unit)
            1 -> {
                val sessions = albums as List<LoginSession>
                sessions.forEachIndexed { i, row ->
                    val zone = byId as ZoneId
                    // The session in use cannot be tapped
                    val onClick: (() -> Unit)? = if (!row.current) {
                        // The handler is remembered per row, so it is only rebuilt when that
                        // session object changes.
                        remember(row) { LoginScreenLambda1(22, row, onPick as MutableState<*>) } as () -> Unit
                    } else {
                        null
                    }
                    DeviceRow(row, current, zone, onClick)
                    // Dividers go only between rows; with three sessions, one goes after index 0
                    // and one after index 1, and none after the last.
                    if (i < sessions.lastIndex) {
                        RowDivider()
                    }
                }
            }
            else -> {
                val fb = albums as FeedbackDto
                val colors = byId as ImColors
                // The bare Modifier serves as the base for every child, so each padding here is
                // independent of the Column's own.
                val modifier = Modifier
                Column(
                    modifier = modifier.fillMaxWidth(1.0f).padding(
                        PAGE_GUTTER,
                        14.dp,
                        PAGE_GUTTER,
                        14.dp
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Type 2 shows the first label; every other type shows the second.
                        ImTag(if (fb.type == 2) "建议" else "问题", false)
                        Spacer(modifier.width(6.dp))
                        FeedbackStatusTag(fb.status, 0, currentComposer as ComposerImpl)
                    }
                    Text(
                        Feedbacks.time(fb.createdAt, current),
                        modifier = modifier.padding(top = 8.dp),
                        color = colors.text3,
                        style = ImType.caption
                    )
                    // The selection container lets the user select and copy the feedback body
                    // text.
                    SelectionContainer(modifier.padding(top = 10.dp)) {
                        feedbackContentText(fb, colors)()
                    }
                    val list = fb.images
                    // Screenshots are drawn only when the feedback has images, and onPick is cast
                    // to a one-argument callback just for them.
                    if (!list.isEmpty()) {
                        Screenshots(
                            list,
                            onPick as (Any?) -> Unit,
                            modifier.padding(top = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
