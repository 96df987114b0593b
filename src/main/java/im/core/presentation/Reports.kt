/*
 * Everything here is stateless. Callers show REASONS as the choices and pass a submit failure code
 * to error.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus

/**
 * 投诉的纯逻辑：原因清单、错误文案映射、可投诉消息类型判定。
 */
object Reports {

    /** 原因码与文案。 */
    data class Reason(val code: Int, val label: String)

    /**
     * Codes run 1 to 7 in display order, and code 7 is the catch-all.
     */
    val REASONS = listOf(
        Reason(1, "欺诈"), Reason(2, "色情"), Reason(3, "骚扰"),
        Reason(4, "违法违规"), Reason(5, "侵权"), Reason(6, "广告营销"),
        Reason(7, "其他")
    )

    /**
     * 把提交失败码映射为给用户的文案。未收录的码保留码号。
     */
    fun error(code: Int?): String = when (code) {
        /**
         * A null code gets the network text. An unlisted code such as 42 gets the generic text
         * ending in (42).
         */
        null -> "网络不可用，请稍后再试"
        18005 -> "投诉内容无效，请重新选择"
        1004 -> "今天投诉的次数已用完，明天再试"
        6002 -> "截图没有上传成功，请重新提交"
        1000 -> "投诉内容不符合要求，请修改后再试"
        else -> "提交没有成功，请稍后再试（$code）"
    }

    /** 客户端侧可投诉的消息类型。 */
    val REPORTABLE_TYPES = setOf("text", "image", "file", "audio", "location", "card", "chat_record")

    /** 该消息是否在可投诉范围内：真消息、正常状态、类型在内。 */
    fun reportable(m: Message): Boolean =
        m.msgSeq > 0 && m.status == MessageStatus.NORMAL && m.type in REPORTABLE_TYPES
}
