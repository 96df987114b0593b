/*
 * Visual transformation that shows field text as rewritten by CardUi.format, pairing the result
 * with the offset mapping of the grouping.
 */
package im.app.ui.meeting

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation


import im.core.presentation.CardUi

object MeetingNumberTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val changed = CardUi.format(text.text)
        return TransformedText(AnnotatedString(changed), MeetingNumberOffsets)
    }
}

/** Offsets between the digits and their grouped form ("123 456 789"): one space after every 3 digits. */
private object MeetingNumberOffsets : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = offset + (offset - 1).coerceAtLeast(0) / 3

    override fun transformedToOriginal(offset: Int): Int = offset - offset / 4
}
