/*
 * Resolves a signed audio URL, then toggles playback only if this tap is still the latest one.
 */
package im.app.ui.favorite

import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.core.presentation.AudioTaps

internal suspend fun toggleAudio(
    media: MediaFiles,
    url: String,
    audioTaps: AudioTaps,
    step: AudioTaps.Step,
    player: AudioPlayer,
    id: Long,
) {
    val resolved = media.signedUrl(url)
    // This cast throws unless step is a Sign step.
    step as AudioTaps.Step.Sign
    // A newer tap while signing changes audioTaps.last, so this stale result is dropped.
    if (step.ticket == audioTaps.last) {
        // The player is keyed by -id.
        player.toggle(-id, resolved)
    }
}
