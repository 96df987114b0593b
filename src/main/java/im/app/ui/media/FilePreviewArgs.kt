/*
 * Carries what a file preview needs about one message or drive entry, plus views derived from it.
 * file parses content again on every read and is not cached. isDrive is true for any positive
 * driveNode, and isLocal is true whenever local is non-empty.
 */
package im.app.ui.media

import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson

data class FilePreviewArgs(
    val cid: Long,
    val msgSeq: Long,
    val senderId: Long,
    val ts: Long,
    val content: String,
    val localPath: String = "",
    val convName: String = "",
    val senderName: String = "",
    val inRecord: Boolean = false,
    val driveNode: Long = 0,
    val driveVersion: Long = 0,
    val driveDownload: Boolean = true,
    val local: String = "",
) {
    /**
     * 从 [content] 解析 FileContent；解析失败时返回空的 FileContent。
     */
    val file: FileContent
        get() = runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(content)) }
            .getOrNull() ?: FileContent()

    val isDrive: Boolean
        get() = driveNode > 0L

    val isLocal: Boolean
        get() = local.length > 0

    /**
     * Compares all thirteen constructor properties, the same set the data class uses for its
     * generated hashCode, so instances that are equal also hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilePreviewArgs) return false
        return cid == other.cid && msgSeq == other.msgSeq && senderId == other.senderId &&
            ts == other.ts && content == other.content && localPath == other.localPath &&
            convName == other.convName && senderName == other.senderName &&
            inRecord == other.inRecord && driveNode == other.driveNode &&
            driveVersion == other.driveVersion && driveDownload == other.driveDownload &&
            local == other.local
    }

}
