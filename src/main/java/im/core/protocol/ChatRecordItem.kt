/*
 * One message inside a chat record: sender id, timestamp, a message type string, and the raw JSON
 * content, left undecoded for the type to interpret. Equality, hashing and toString use all four
 * fields.
 */
package im.core.protocol

import kotlinx.serialization.json.JsonElement

/// 聊天记录中的一条消息。
public class ChatRecordItem(
    public val senderId: Long,
    public val ts: Long,
    public val type: String,
    public val content: JsonElement,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatRecordItem) return false
        if (senderId != other.senderId) return false
        if (ts != other.ts) return false
        if (type != other.type) return false
        // JSON elements compare by structure, so two items with equal JSON trees are equal even
        // when they are different objects.
        if (content != other.content) return false
        return true
    }

    override fun hashCode(): Int {
        var result = senderId.hashCode()
        result = 31 * result + ts.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChatRecordItem(senderId=$senderId, ts=$ts, type=$type, content=$content)"
    }
}
