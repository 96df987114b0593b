/*
 * Wraps a text message and a callback into a no-argument action that, when run, passes the message
 * text to that callback.
 */
package im.app.ui.chat

import im.core.protocol.TextContent

class ChatRecordScreenKtExternalSyntheticLambda1(
    val onText: (String) -> Unit,
    val content: TextContent,
    val classId: Int,
) : () -> Unit {

    // Both variants hand the message text to the callback.
    override fun invoke() {
        when (classId) {
            0 -> onText(content.text)
            else -> onText(content.text)
        }
    }
}
