/*
 * Content's primary constructor is private, so callers must pass openCid before title and body.
 */
package im.core.presentation

/**
 * 发送失败消息的通知内容。
 */
class SendFailNotice {
    data class Content private constructor(val title: String, val body: String, val openCid: Long) {
        constructor(openCid: Long, title: String, body: String) : this(title, body, openCid)
    }

    /** 还没处理的发送失败：localId → cid，最近的在最后。 */
    val fails = LinkedHashMap<Long, Long>()

    /**
     * 通知内容：都在一个会话里时以会话名为标题，否则说明涉及几个会话；点开去最近失败的那个会话。
     * 没有失败时为 null。
     */
    fun content(titleOf: (Long) -> String?): Content? {
        val last = fails.values.lastOrNull() ?: return null
        val cids = fails.values.toSet()
        val title = if (cids.size == 1) titleOf(last)?.takeIf { it.isNotBlank() } ?: "消息发送失败" else "消息发送失败"
        val body = if (cids.size == 1) "${fails.size} 条消息发送失败" else "${cids.size} 个会话中有 ${fails.size} 条消息发送失败"
        return Content(last, title, body)
    }
}
