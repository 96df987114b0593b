package im.app.ui.theme

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import im.core.presentation.CardUi
import im.core.presentation.EmojiFaces

/** The emoji a face token `[name]` stands for (CardUi.CODEPOINTS, by the token's index). */
internal fun emojiOf(index: Int): String = String(Character.toChars(CardUi.CODEPOINTS[index]))

/** The text with every face token `[name]` shown as its emoji; text without tokens is returned as is. */
fun AnnotatedString.withEmoji(): AnnotatedString {
    val hits = EmojiFaces.find(text)
    if (hits.isEmpty()) return this
    val out = AnnotatedString.Builder(text.length)
    var r = 0
    for (h in hits) {
        out.append(subSequence(r, h.start))
        out.append(emojiOf(h.index))
        r = h.end
    }
    out.append(subSequence(r, text.length))
    return out.toAnnotatedString()
}

/** Cursor positions between a text and its [withEmoji] form, from the token hits of [display]. */
class EmojiOffsetMapping(private val display: EmojiFaces.Display) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        var shift = 0
        for (h in display.hits) {
            if (offset <= h.start) break
            val shown = emojiOf(h.index).length
            // Inside a token the cursor goes after its emoji.
            if (offset < h.end) return h.start - shift + shown
            shift += (h.end - h.start) - shown
        }
        return offset - shift
    }

    override fun transformedToOriginal(offset: Int): Int {
        var shift = 0
        for (h in display.hits) {
            val start = h.start - shift
            if (offset <= start) break
            val shown = emojiOf(h.index).length
            // Inside an emoji the cursor goes after its token.
            if (offset < start + shown) return h.end
            shift += (h.end - h.start) - shown
        }
        return offset + shift
    }
}
