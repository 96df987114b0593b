package im.core.model

/** 消息状态；[value] 是库表与协议里的数字码：1 正常、2 已撤回、3 作废。 */
enum class MessageStatus(val value: Int) {
    NORMAL(1),
    REVOKED(2),
    VOID(3);

    companion object {
        /** An unknown status value falls back to NORMAL. */
        fun of(value: Int): MessageStatus = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
