/*
 * Visual transformation that shows field text as rewritten by CardUi.format, pairing the result
 * with an offset mapping built from the untouched raw text.
 */
package im.app.ui.meeting

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.google.common.base.Joiner

import im.core.presentation.CardUi

object MeetingNumberTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val changed = CardUi.format(text.text)
        return TransformedText(AnnotatedString(6, changed, null), Joiner(text.text, 5))
    }
}
