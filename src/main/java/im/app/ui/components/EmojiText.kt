@file:JvmMultifileClass
@file:JvmName("ComponentsKt")

package im.app.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.em
import im.app.ui.theme.withEmoji
import im.core.presentation.EmojiSpans

/**
 * The text with its face tokens shown as emoji; [large] draws the emoji a little bigger than the
 * text around them.
 */
fun String.emojiText(large: Boolean = false): AnnotatedString {
    val shown = AnnotatedString(this).withEmoji()
    if (!large) return shown
    val ranges = EmojiSpans.ranges(shown.text)
    if (ranges.isEmpty()) return shown
    return AnnotatedString.Builder(shown).apply {
        ranges.forEach { addStyle(SpanStyle(fontSize = 1.2.em), it.first, it.last + 1) }
    }.toAnnotatedString()
}
