/*
 * Classifies a file message by checking the video flag, then whether it renders as an image, then
 * its mime type or extension.
 */
package im.core.presentation

/** 文件消息按图片、视频或其他显示。 */
object FileKinds {
    private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")

    /** 有 mime 看 mime，没有看扩展名；[hasVideo] 为真（带视频信息）一律算视频。 */
    fun of(mime: String, name: String, hasVideo: Boolean): FileKind {
        if (hasVideo) return FileKind.VIDEO
        if (ImageAttachment.renders("file", mime, name)) return FileKind.IMAGE
        val isVideo = if (mime.isNotEmpty()) mime.startsWith("video/")
        else name.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS
        return if (isVideo) FileKind.VIDEO else FileKind.OTHER
    }
}
