/*
 * Outcome of taking or picking a video: a picked Uri, a captured file that may be null, or
 * Unavailable.
 */
package im.app.ui.container

import android.net.Uri
import java.io.File

/** 拍摄或挑选视频的结果。 */
sealed interface VideoPickResult {
    data class Picked(val uri: Uri) : VideoPickResult
    data class Captured(val file: File?) : VideoPickResult
    /**
     * 拍摄与挑选都无法启动，当前无可用的视频来源。
     */
    data object Unavailable : VideoPickResult
}
