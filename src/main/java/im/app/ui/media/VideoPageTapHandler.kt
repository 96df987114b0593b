/*
 * Pointer input block for a video page that calls onTap on every single tap it detects.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class VideoPageTapHandler(private val onTap: () -> Unit) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(p1: PointerInputScope): Unit = with(p1) {
        detectTapGestures(onTap = { onTap() })
    }
}
