/*
 * Passes a message to discardIfGone and adds no logic of its own.
 */
package im.app.media

import im.core.model.Message

internal suspend fun VideoSender.checkDiscard(m: Message) {
    discardIfGone(m)
}
