/*
 * Points the controller at the chosen lens, then polls CameraX initialization and records whether
 * both a front and a back camera exist.
 */
package im.app.ui.media

import androidx.camera.core.CameraSelector
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

/**
 * 切换到当前选定的前/后摄像头，等待 CameraX 初始化完成（最多约 3 s），
 * 再检查前后摄像头是否都可用；检查出错时视为不可切换。
 */
internal suspend fun awaitCameraAvailability(
    controller: LifecycleCameraController,
    back: State<Boolean>,
    canSwitch: MutableState<Boolean>,
) {
    controller.cameraSelector =
        if (back.value) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
    // Polls 30 times at 100 ms intervals, about 3 s in all. If initialization never finishes,
    // canSwitch keeps its previous value.
    repeat(30) {
        if (controller.initializationFuture.isDone) {
            canSwitch.value = runCatching {
                controller.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) &&
                    controller.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            }.getOrDefault(false)
            return
        }
        delay(100)
    }
}
