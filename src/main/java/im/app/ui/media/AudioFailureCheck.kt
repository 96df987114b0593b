/*
 * Runs the callback currently held in failed when playback reports failure.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

internal suspend fun audioFailureCheck(playback: Playback, failed: MutableState<() -> Unit>) {
	if (playback.failed) failed.value()
}
