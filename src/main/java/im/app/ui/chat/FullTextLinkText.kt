/*
 * Renders a text body with detected links made clickable and underlined in the theme's link color.
 * TextLinks.find supplies the link ranges. A cursor walks them in order, appending the plain gap
 * before each link through emojiText, then the link text inside a pushed LinkAnnotation.Clickable.
 * That annotation's listener calls onLink with the link's URL.
 */
package im.app.ui.chat

import im.app.ui.components.emojiText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.TextLinks

@Composable
fun FullTextLinkText(
    text: String,
    colors: ImColors,
    onLink: (String) -> Unit,
    topPad: Int,
) {
    val linkColor =
        colors.link
    val annotated =
        run {
            val links =
                TextLinks.find(text)
            // With no links the whole text goes through emojiText alone and the builder is
            // skipped.
            if (links.isEmpty()) {
                text.emojiText(true)
            } else {
                buildAnnotatedString {
                    // cursor is the index just past the last emitted character and only moves
                    // forward, so each character is appended at most once. Example: "see a.com and
                    // b.com" with links 4..9 and 14..19 emits "see ", the first link, " and ", the
                    // second link, then an empty tail.
                    var cursor =
                        0
                    links.forEach { link ->
                        val s =
                            link.start
                        val e =
                            link.end
                        // Links overlapping an already emitted range are skipped.
                        if (s >= cursor) {
                            // Only the gap text goes through emojiText; the link text below is
                            // appended as is.
                            append(
                                text.substring(
                                    cursor,
                                    s,
                                ).emojiText(true),
                            )
                            // pushLink returns an index. pop(idx) in the finally block closes this
                            // annotation even if the append throws, so text after it is not left
                            // inside the link.
                            pushLink(
                                LinkAnnotation.Clickable(
                                    link.url,
                                    styles =
                                    androidx.compose.ui.text.TextLinkStyles(
                                        style =
                                        SpanStyle(
                                            color =
                                            linkColor,
                                            textDecoration =
                                            TextDecoration.Underline,
                                        ),
                                    ),
                                    linkInteractionListener =
                                    LinkClickListener(onLink, link),
                                ),
                            ).let { idx ->
                                try {
                                    // link.start and link.end are the same values as s and e.
                                    append(
                                        text.substring(
                                            link.start,
                                            link.end,
                                        ),
                                    )
                                } finally {
                                    pop(idx)
                                }
                            }
                            // Advancing to the link's end makes any later link starting before e
                            // fail the s >= cursor check.
                            cursor =
                                e
                        }
                    }
                    // Appends the tail after the last emitted link through emojiText; it is empty
                    // when a link ends exactly at the text's end.
                    append(
                        text.substring(
                            cursor,
                        ).emojiText(true),
                    )
                }
            }
        }
    // topPad works as a flag: any nonzero value gives 12 dp of top padding, and its magnitude is
    // ignored.
    Text(
        text = annotated,
        color = colors.text,
        style = ImType.body,
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(top = if (topPad != 0) 12.dp else 0.dp),
    )
}
