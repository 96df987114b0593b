/*
 * Draws the camera page inside the popup's density and draws a watermark layer above it. The video
 * file and last photo live in MutableState objects owned by the caller: the page reads their
 * values, and the callbacks write new files back into them.
 */
package im.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density

import im.app.ui.media.BAR_PAD
import im.app.ui.media.CameraPage
import im.app.ui.theme.KeepDensity

import java.io.File

@Composable
fun CameraPopupContent(
    popupDensity: Density,
    useCam: String?,
    onCapture: (File) -> Unit,
    onClose: () -> Unit,
    positionIsRight: Boolean,
    onFile: (File) -> Unit,
    isVideoLong: Boolean,
    videoMode: MutableState<File>,
    lastPhoto: MutableState<File>,
) {
    val d1 = popupDensity
    KeepDensity(d1) {
        Box(Modifier.fillMaxSize()) {
            val size = BAR_PAD
            // The remembered callbacks keep the same lambda instances across recompositions, and
            // each one writes the page's result into the caller's state.
            CameraPage(useCam, videoMode.value, remember {
                {
                    videoMode.value = it
                }
            }, onCapture, onClose, positionIsRight, lastPhoto.value, remember {
                {
                    lastPhoto.value = it;
                }
            }, onFile, isVideoLong)
            val state = LocalWatermarkText.current
            // This layer is drawn after the camera page, so it sits on top, inset by the system
            // bar padding.
            WatermarkLayer(Modifier.systemBarsPadding(), state, true)
        }
    }
}
