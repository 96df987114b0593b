/*
 * Hands a message to the sender's process call and suspends until it returns.
 */
package im.app.media

import im.core.model.Message

internal suspend fun VideoSender.drainJob(m: Message) {
    process(m)
}
