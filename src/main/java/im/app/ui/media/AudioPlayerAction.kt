/*
 * Wraps a nullable AudioPlayer in callbacks: one stops it, and two report its inCall result,
 * yielding false when the player or inCall is null.
 */
package im.app.ui.media

import im.app.media.AudioPlayer

internal fun audioPlayerAction(player: AudioPlayer?): () -> Unit = { player?.stop() }

internal fun audioPlayerInCallAction(player: AudioPlayer?): () -> Boolean = { player?.inCall?.invoke() == true }

internal fun videoPlayerInCallAction(player: AudioPlayer?): () -> Boolean = { player?.inCall?.invoke() == true }
