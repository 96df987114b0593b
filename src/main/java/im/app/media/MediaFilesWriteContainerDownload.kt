package im.app.media

import java.io.File

/** 把内嵌数据写入一个新的容器下载文件。 */
internal fun MediaFiles.writeContainerDownload(bytes: ByteArray): File =
    newContainerDownload("inline.part").also { it.writeBytes(bytes) }
