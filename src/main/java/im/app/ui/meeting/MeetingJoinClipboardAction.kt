/*
 * Copies a well-formed meeting number from the clipboard into the join field.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

/**
 * Prefills an empty join field with a 9-digit number from the clipboard. The
 * clipboard text may only hold digits, spaces and dashes, and the number may not
 * start with 0.
 */
class MeetingJoinClipboardAction(
    private val number: MutableState<String>,
    private val clipboard: ClipboardManager,
) {
    suspend fun run() {
        if (number.value.isEmpty()) {
            // A failed clipboard read or a missing text becomes an empty string, which the next
            // check rejects.
            val clip = runCatching { clipboard.getText()?.text }.getOrNull()?.trim().orEmpty()
            if (clip.isNotEmpty() &&
                clip.all { c -> c in '0'..'9' || c == ' ' || c == '-' }
            ) {
                val digits = clip.filter { c -> c in '0'..'9' }
                // Example: "123 456-789" gives "123456789", which is used. "012-345-678" starts
                // with 0 and "12345678" has only 8 digits, so both leave the field empty.
                if (digits.length == 9 && digits[0] != '0') number.value = digits
            }
        }
    }
}
