/*
 * Turns a tap on the bar into a seek to the tapped fraction of the bar's width times duration.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 条面点击任意处：按点击位置的比例 [Playback.seekTo]。 */
suspend fun PointerInputScope.detectPlaybackTap(duration: Long, playback: Playback) {
    detectTapGestures(onTap = { off -> playback.seekTo((duration * (off.x / size.width).coerceIn(0f, 1f)).toLong()) })
}
