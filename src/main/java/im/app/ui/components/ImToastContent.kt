/*
 * Renders one of three toast bodies, chosen by which public constructor built the instance. The
 * private kind code stays fixed for the life of the instance and drives the when in invoke. Kind 0
 * is a shadowed ink pill capped at 420dp wide. Kind 1 is a fixed 72 by 88dp card showing a large
 * emoji, plus the face name when the text is a known face token. Any other kind falls through to a
 * monospace block that shows fallback text when the text is empty.
 */
package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.fixedSp
import im.core.presentation.EmojiFaces

/** Toast content: an ink pill with centred text (kind 0), an emoji card with the face name (kind 1), or a monospace text block (kind 2). */
class ImToastContent private constructor(private val kind: Int, private val colors: ImColors, private val text: String) : @Composable () -> Unit {
    /**
     * The two-argument form, with colors first, yields the emoji card.
     */
    constructor(colors: ImColors, text: String) : this(1, colors, text)
    /**
     * The three-argument form yields the ink pill, kind 0.
     */
    constructor(colors: ImColors, text: String, @Suppress("UNUSED_PARAMETER") action: () -> Unit) : this(0, colors, text)
    /**
     * Putting text first selects the monospace block; these overloads are told apart only by
     * parameter order.
     */
    constructor(text: String, colors: ImColors) : this(2, colors, text)
    @Composable
    override fun invoke() {
        when (kind) {
            // Shadow and clip use the same ctrl-radius shape, so the background fills only the
            // rounded area.
            0 -> Row(
                Modifier.padding(horizontal = 24.dp).widthIn(max = 420.dp).shadow(8.dp, RoundedCornerShape(ImRadius.ctrl)).clip(RoundedCornerShape(ImRadius.ctrl)).background(colors.ink, RectangleShape).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text(text, color = colors.onInk, textAlign = TextAlign.Center, style = ImType.caption.copy(fontWeight = FontWeight(550), lineHeight = 19.sp)) }
            1 -> Column(Modifier.size(width = 72.dp, height = 88.dp).shadow(6.dp, RoundedCornerShape(ImRadius.ctrl)).clip(RoundedCornerShape(ImRadius.ctrl)).background(colors.surface, RectangleShape).border(1.dp, colors.borderCtrl, RoundedCornerShape(ImRadius.ctrl)), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The whole token, brackets included, goes to emojiText.
                Text(text.emojiText(true), fontSize = fixedSp(44f))
                // A face token looks like "[name]"; its index selects the display name.
                var faceIndex = -1
                // Requiring at least 3 characters guarantees a non-empty name between the
                // brackets: "[ab]" looks up "ab", while "[]" or "ab" skip the lookup.
                if (text.length >= 3 && text.first() == '[' && text.last() == ']') {
                    val index = EmojiFaces.indexOf[text.substring(1, text.length - 1)]
                    // An unknown name leaves faceIndex at -1, so no name line is shown beneath the
                    // emoji.
                    if (index != null) faceIndex = index
                }
                val faceName = if (faceIndex >= 0) EmojiFaces.NAMES[faceIndex] else null
                faceName?.let { name -> Text(name, Modifier.padding(top = 4.dp), color = colors.text3, maxLines = 1, style = ImType.meta) }
            }
            else -> Text(text.ifEmpty { "没有记录内容" }, Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp), color = colors.text2, style = ImType.caption.copy(fontFamily = FontFamily.Monospace))
        }
    }
}
