/*
 * One text-search hit: the sender and date over the message's text, with the searched words
 * marked in the accent colour.
 */
package im.app.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.presentation.CardUi
import im.core.presentation.SummaryFormatter

@Composable
internal fun TextResultRow(message: Message, sender: String, query: String, date: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    // The message's text is taken from its parsed content, and line breaks become spaces so the
    // two-line preview flows as one run.
    val text = CardUi.string("text", SummaryFormatter.parse(message.content)).replace('\n', ' ')
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 10.dp)) {
        Text("$sender  $date", style = ImType.meta, color = c.text4)
        Text(
            buildAnnotatedString {
                // at marks the start of the text not yet appended. Hits are found left to right,
                // ignoring case, and an empty query skips the loop. Example: "Hello hello" with
                // "LO" hits at 3 and 9, giving "Hel", [lo], " hel", [lo].
                var at = 0
                while (query.isNotEmpty()) {
                    val hit = text.indexOf(query, at, ignoreCase = true)
                    if (hit < 0) break
                    append(text.substring(at, hit))
                    // The highlighted part is cut from the text, so it keeps the message's own
                    // letter case.
                    withStyle(SpanStyle(color = c.accent)) { append(text.substring(hit, hit + query.length)) }
                    at = hit + query.length
                }
                // This appends whatever follows the last hit, or the whole text when nothing
                // matched.
                append(text.substring(at))
            },
            Modifier.padding(top = 2.dp), color = c.text, style = ImType.body, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
