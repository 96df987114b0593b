/*
 * Shows emoji tokens as icons in text fields while keeping the stored text unchanged. Text with no
 * '[' or no recognised token keeps the identity offset mapping. Otherwise EmojiOffsetMapping,
 * built from EmojiFaces.display, maps cursor positions between source and display.
 */
package im.app.ui.theme

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import im.core.presentation.EmojiFaces

/**
 * 输入框视觉变换：把 [爱心] 这类表情 token 显示为表情图标，实际文本保持不变。
 */
object EmojiTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        return when {
            // A cheap character check skips the token scan for plain text.
            !source.contains('[') -> TransformedText(text.withEmoji(), OffsetMapping.Identity)
            EmojiFaces.find(source).isEmpty() -> TransformedText(text.withEmoji(), OffsetMapping.Identity)
            else -> TransformedText(text.withEmoji(), EmojiOffsetMapping(EmojiFaces.display(source)))
        }
    }
}
