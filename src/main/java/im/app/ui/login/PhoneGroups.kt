/*
 * Formats a phone number for display by inserting spaces before index 3 and index 7. For example,
 * "13812345678" shows as "138 1234 5678", while the stored value stays digits only.
 */
package im.app.ui.login

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** 以 3-4-4 间距显示手机号，而值保持紧凑的纯数字。 */
object PhoneGroups : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val out = buildString {
            src.forEachIndexed { i, c ->
                if (i == 3 || i == 7) append(' ')
                append(c)
            }
        }
        // 原始号码与分组显示之间的偏移映射
        val mapped = PhoneGroupOffsets
        return TransformedText(AnnotatedString(out), mapped)
    }
}

/** 3-4-4 分组的光标映射：第 3、7 位之后各多一个空格。 */
private object PhoneGroupOffsets : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int =
        offset + (if (offset > 3) 1 else 0) + (if (offset > 7) 1 else 0)

    override fun transformedToOriginal(offset: Int): Int =
        offset - (if (offset > 3) 1 else 0) - (if (offset > 8) 1 else 0)
}
