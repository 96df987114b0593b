/*
 * Forwards a discard path unchanged to the VideoSender's discard call and adds no checks of its
 * own.
 */
package im.app.media

internal suspend fun VideoSender.cancelDiscard(discardPath: String) {
    discard(discardPath)
}
