/*
 * Starts video capture when the request asks for the camera and has an output, otherwise opens the
 * video-only photo picker; results arrive later through the launchers' callbacks.
 */
package im.app.ui.container

import android.content.Intent
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri

internal suspend fun launchVideoPick(request: VideoPickRequest, capture: ManagedActivityResultLauncher<Intent, ActivityResult>, album: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, dismiss: () -> Unit) {
    // Pairs a File, deleted on failure, with the Uri handed to the camera as its output.
    val output = request.output
    // 系统相机或照片选择器可能不存在，launch 会抛异常；此时删除输出文件，
    // 交付 VideoPickResult.Unavailable 并关闭。
    runCatching {
        if (request.camera && output != null) {
            // 限制拍摄时长与 100MB 文件大小。
            val capIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output.second)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, request.maxDurationSec)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100L * 1024 * 1024)
                // 授予相机对输出 Uri 的读写权限。
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            capture.launch(capIntent)
        } else {
            // Also the fallback when the camera is requested but output is null.
            album.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        }
    }.onFailure {
        // Removes the unused file so no empty capture is left behind.
        output?.first?.delete()
        request.result.complete(VideoPickResult.Unavailable)
        dismiss()
    }
}
