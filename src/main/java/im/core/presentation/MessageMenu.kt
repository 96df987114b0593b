/*
 * Decides whether favorite and forward apply to a message from its status, msgSeq and type, and
 * checks whether card content carries a callback action.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 长按菜单里各项能不能用的判断。
 */
object MessageMenu {
    /** 能转发的消息类型；卡片另看调用方是否允许。 */
    val FORWARDABLE: Set<String> = setOf("text", "image", "file", "location", "audio", "chat_record")

    /** 能收藏的消息类型。 */
    val FAVORITABLE_TYPES: Set<String> = setOf("text", "image", "file", "audio", "location", "card", "chat_record")

    /** 卡片内容的 `actions` 里有没有 `callback` 类型的动作。 */
    fun cardHasCallback(content: String): Boolean {
        // If "actions" is missing or is not a JSON array, the answer is false.
        val actions = SummaryFormatter.parse(content)["actions"] as? JsonArray ?: return false
        // Entries that are not objects, or whose type is not a primitive, are skipped and do not
        // count.
        return actions.any { action ->
            ((action as? JsonObject)?.get("type") as? JsonPrimitive)?.content == "callback"
        }
    }

    /** 正常状态、已有序号、类型可收藏的消息才能收藏。 */
    fun favoritable(message: Message): Boolean =
        message.status == MessageStatus.NORMAL && message.msgSeq > 0L && message.type in FAVORITABLE_TYPES

    /** 正常状态、已有序号的消息按类型判能否转发；卡片只在 [allowCard] 时可转发。 */
    fun forwardable(message: Message, allowCard: Boolean): Boolean {
        // Messages that are not NORMAL, or whose msgSeq is still 0 or below, can never be
        // forwarded, whatever their type.
        if (message.status == MessageStatus.NORMAL && message.msgSeq > 0L) {
            val type = message.type
            // Here && binds tighter than ||, and "card" is not in FORWARDABLE, so a card passes
            // only when allowCard is true.
            if (type in FORWARDABLE || type == "card" && allowCard) return true
        }
        return false
    }
}
