/*
 * Shows the lens switch button only when switching is allowed and no recording is running.
 */
package im.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jk.im.R

/** 顶栏切镜头按钮 */
@Composable
internal fun ViewfinderSwitchContent(
    recordingNow: Boolean,
    canSwitch: State<Boolean>,
    back: MutableState<Boolean>,
    capturing: MutableState<Boolean>,
) {
    if (canSwitch.value && !recordingNow) {
        // Each tap inverts the back flag, and the button is disabled while a capture is in
        // progress.
        BarIconButton(
            R.drawable.ic_cameraswitch,
            "切换前后摄像头",
            !capturing.value,
            onClick = { back.value = !back.value },
        )
    }
}
