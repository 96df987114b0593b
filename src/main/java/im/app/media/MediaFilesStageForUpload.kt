/*
 * Gives an upload its own copy in a fresh UUID folder under mediaDir, so files with the same name
 * never clash; files already inside mediaDir are returned as they are.
 */
package im.app.media

import im.core.model.ImLog
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 上传前把文件拷进 mediaDir 下一个新的随机目录，返回拷贝；拷贝失败时删掉该目录并返回 null。
 * 已经在 mediaDir 里的文件直接用原路径，免得重复拷贝。
 */
internal fun MediaFiles.stageForUpload(file: File): File? {
    // The separator suffix stops a sibling folder whose name merely starts with mediaDir's name
    // from matching.
    if (file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)) return file
    val dir = File(mediaDir, UUID.randomUUID().toString())
    return try {
        dir.mkdirs()
        file.copyTo(File(dir, file.name))
    } catch (cause: IOException) {
        ImLog.sink.log('W', "MediaFiles", "stage local copy failed", cause)
        dir.deleteRecursively()
        null
    }
}
