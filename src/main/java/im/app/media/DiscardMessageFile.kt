/*
 * Discards a message's file by passing its localPath to the sender's discard call.
 */
package im.app.media

import im.core.model.Message

internal suspend fun VideoSender.discardMessageFile(m: Message) {
    discard(m.localPath)
}
