/*
 * Holds a chat record: a title, the users who appear in it, the recorded messages, and an optional
 * source saying where the record came from. Equality, hashing and toString cover all four fields.
 */
package im.core.protocol

/// 聊天记录的内容。
public class ChatRecordContent(
    public val title: String,
    public val users: List<ChatRecordUser>,
    public val items: List<ChatRecordItem>,
    public val source: ChatRecordSource? = null,
) {
    /**
     * copy can replace only the source. The new instance shares the same title, users and items
     * list references with the original rather than duplicating them.
     */
    public fun copy(source: ChatRecordSource? = this.source) = ChatRecordContent(title, users, items, source)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatRecordContent) return false
        if (title != other.title) return false
        if (users != other.users) return false
        if (items != other.items) return false
        if (source != other.source) return false
        return true
    }

    /**
     * Lists hash by content, so two records whose lists hold equal elements in the same order hash
     * alike; a null source adds 0.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + users.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChatRecordContent(title=$title, users=$users, items=$items, source=$source)"
    }

    /// 按 userId 在 users 中查找用户，找不到时返回 null。
    public fun user(userId: Long): ChatRecordUser? = users.firstOrNull { it.userId == userId }
}
