package im.app.ui.scan

import im.app.ui.media.FilePreviewArgs
import im.core.protocol.DriveNode
import im.core.protocol.DriveVersion
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson

// 预览网盘文件的某个版本；当前版本的 versionId 传 0。
private class WebLoginFileShareAction(
    private val onPreview: (FilePreviewArgs) -> Unit,
    private val version: DriveVersion,
    private val node: DriveNode,
    private val fileId: Long,
) : () -> Unit {
    override fun invoke() {
        onPreview(
            FilePreviewArgs(
                0L,
                0L,
                0L,
                version.createdAt,
                ProtocolJson.encodeToString(
                    FileContent.serializer(),
                    FileContent(name = node.name, size = version.size, mime = node.mime),
                ),
                driveNode = fileId,
                driveVersion = if (version.current) 0L else version.versionId,
                driveDownload = node.role >= 2,
            ),
        )
    }
}
