/*
 * Tracks a horizontal drag as a fraction held in the shared dragging state, so the bar can draw
 * it, and seeks only once on release; a cancelled drag just clears the state without seeking.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 拖动滑块：拖动中只更新显示位置（[dragging] 为比例，null 表示未拖动），**仅在松手时** seek 一次。 */
suspend fun PointerInputScope.awaitPlaybackDrag(duration: Long, playback: Playback, dragging: MutableState<Float?>) {
    // Clamping means dragging past either end gives 0 or 1.
    fun ratio(x: Float) = (x / size.width).coerceIn(0f, 1f)
    detectHorizontalDragGestures(
        onDragStart = { off -> dragging.value = ratio(off.x) },
        onDragEnd = {
            dragging.value?.let { playback.seekTo((duration * it).toLong()) }
            dragging.value = null
        },
        onDragCancel = { dragging.value = null },
        onHorizontalDrag = { ch, _ -> dragging.value = ratio(ch.position.x) },
    )
}
