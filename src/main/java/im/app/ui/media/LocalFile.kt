package im.app.ui.media

import im.app.media.MediaFiles
import im.core.protocol.FileContent

import java.io.File

/** 已下好的本机文件，或空。 */
private fun localFile(args: FilePreviewArgs, files: MediaFiles, content: FileContent): File? =
    File(args.localPath).takeIf { args.localPath.isNotEmpty() && it.isFile }
        ?: files.localCopy(content.url)
