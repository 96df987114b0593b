/*
 * Renders one row of a sender's history in a lazy list: an avatar, the message date, and a
 * two-line summary of the message, with a divider underneath. The whole column is clickable and
 * passes this row's message to openAt, so the caller decides what opening it means.
 */
package im.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.theme.withEmoji
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.Message
import im.core.presentation.ChatHistory
import im.core.presentation.NameResolver
import im.core.presentation.SummaryFormatter

import java.time.ZoneId

@Composable
internal fun LazyItemScope.HistorySenderItem(
    items: List<Message>,
    index: Int,
    openAt: (Message) -> Unit,
    name: String,
    senderId: Long,
    now: Long,
    zone: ZoneId,
    c: ImColors,
    account: AccountSession,
    plain: NameResolver,
) {
    // index must be a valid position in items. The avatar uses the name and senderId passed in
    // rather than fields of msg.
    val msg = items[index]
    // The click handler sits on the outer column, so a tap on the divider also opens the message.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { openAt(msg) },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(name, senderId, 36.dp)
            // weight(1f) gives the text column the width left after the avatar and its padding, so
            // the two-line ellipsis cuts at the row's edge.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                // The label comes from the message timestamp together with the now and zone that
                // the caller supplies, so every row is labelled against the same clock.
                Text(
                    ChatHistory.dateText(msg.ts, now, zone),
                    style = ImType.meta,
                    color = c.text4,
                )
                // Summary is flattened to a single line before emoji rendering.
                Text(
                    AnnotatedString(
                        SummaryFormatter.messageSummary(msg, false, account.userId, plain)
                            .replace('\n', ' '),
                    ).withEmoji(),
                    Modifier.padding(top = 2.dp),
                    color = c.text3,
                    style = ImType.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The divider lies outside the padded row, so it spans the full width.
        RowDivider()
    }
}
