/*
 * Formats a phone number for display by inserting spaces before index 3 and index 7. For example,
 * "13812345678" shows as "138 1234 5678", while the stored value stays digits only.
 */
package im.app.ui.login

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.google.common.base.Joiner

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
        val mapped = Joiner(src, 4)
        return TransformedText(AnnotatedString(out), mapped)
    }
}
