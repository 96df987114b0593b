/*
 * Holds a message sequence number, sender name and text; equality compares all three.
 */
package im.app.ui.chat

data class Quote(val seq: Long, val senderName: String, val text: String)
