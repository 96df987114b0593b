/*
 * The viewfinder's touch surface over the camera preview: a tap, a double tap and a long press,
 * taken only while the camera is neither busy nor disabled.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun Viewfinder(onLongClick: () -> Unit, onDoubleTap: (Offset) -> Unit, busy: Boolean, onTap: (Offset) -> Unit, disabled: Boolean) {
    val idle = !busy && !disabled
    Box(
        Modifier.fillMaxSize().pointerInput(idle) {
            if (idle) detectTapGestures(onDoubleTap = onDoubleTap, onLongPress = { onLongClick() }, onTap = onTap)
        },
    )
}
