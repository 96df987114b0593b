/*
 * Reports whether a local message is still pending, looked up by local id. A message that is no
 * longer found counts as not pending.
 */
package im.app.media

import im.core.model.SendStatus

internal class VideoSenderTranscodeAlive(
    private val sender: VideoSender,
    private val localId: Long,
) {
    suspend fun run(): Boolean {
        // keep transcoding only while the local message is still pending
        val current = sender.db.messages.byLocalId(localId)
        return current?.sendStatus == SendStatus.PENDING
    }
}
