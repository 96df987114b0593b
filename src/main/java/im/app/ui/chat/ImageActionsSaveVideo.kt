/*
 * Wraps the gallery save in runCatching, so any exception ends in a warning log and a failure
 * toast instead of propagating. This includes a FileExpiredException raised while resolving the
 * file.
 */
package im.app.ui.chat

import im.app.ImApplication
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.presentation.GroupQr
import im.core.presentation.ViewerImage
import im.core.sync.FileExpiredException
import java.io.File

/** 把视频保存到相册，结果用 toast 提示。 */
internal suspend fun saveVideo(
    video: ViewerImage,
    app: ImApplication,
    direct: Boolean
) {
    // 本地还没有视频文件，或存在 .src 文件时，先提示正在保存
    if(!File(video.localPath).isFile || video.localPath.isEmpty() || File("${video.localPath}.src").isFile) {
        Toasts.show("正在保存…")
    }
    runCatching {
        // fileOf resolves the source file using the direct flag, and GroupQr.fileName supplies the
        // saved file's name.
        app.graph.media.saveVideoToGallery(
            fileOf(app, video, direct),
            GroupQr.fileName(video)
        )
    }.onSuccess {
        Toasts.show("视频已保存到相册")
    }.onFailure {
        ImLog.sink.log('W', "ImageViewer", "save video failed", it)
        Toasts.show(if(it is FileExpiredException) "文件已过期或已被清理" else "保存失败")
    }
}
