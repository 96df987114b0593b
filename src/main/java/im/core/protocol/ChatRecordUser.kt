/*
 * Value type for one user listed in a chat record, holding an id, a display name and an avatar
 * string. ChatRecordContent.user finds entries by userId.
 */
package im.core.protocol

/// 聊天记录中出现的一个用户。
public class ChatRecordUser(
    public val userId: Long,
    public val name: String,
    public val avatar: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatRecordUser) return false
        if (userId != other.userId) return false
        if (name != other.name) return false
        // Users with the same id but a different name or avatar are not equal, so list comparison
        // in ChatRecordContent detects such edits.
        if (avatar != other.avatar) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + avatar.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChatRecordUser(userId=$userId, name=$name, avatar=$avatar)"
    }
}
