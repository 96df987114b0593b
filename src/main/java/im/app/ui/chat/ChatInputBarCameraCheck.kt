/*
 * Requests the process camera provider only while the More panel is open, discarding both the
 * returned future and any exception the request throws.
 */
package im.app.ui.chat

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState

// While the More panel is open, start obtaining the CameraX provider; failures are ignored.
internal fun chatInputBarCameraCheck(context: Context, panelState: MutableState<InputPanel>) {
    if (panelState.value == InputPanel.MORE) runCatching {
        ProcessCameraProvider.getInstance(context.applicationContext)
    }
}
