/*
 * Reads and writes message reminders as a JSON array string and filters decoded lists; pending and
 * remove return new lists and leave their input unchanged.
 */
package im.core.presentation

import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object MessageReminders {

    val TYPES = setOf("text", "image", "file", "audio", "location", "card", "chat_record")

    /** 解析提醒列表;不是 JSON 数组时返回空表,缺少 cid/seq/at 的条目跳过。 */
    fun decode(json: String?): List<MessageReminder> {
        if (json == null) return emptyList()
        // A null, unparsable or non-array string yields an empty list instead of an error.
        val value = runCatching { ProtocolJson.parseToJsonElement(json) as? JsonArray }.getOrNull() ?: return emptyList()
        return value.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            MessageReminder(
                cid = longField("cid", obj) ?: return@mapNotNull null,
                seq = longField("seq", obj) ?: return@mapNotNull null,
                at = longField("at", obj) ?: return@mapNotNull null,
                convName = (obj["conv"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty(),
                line = (obj["line"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty(),
            )
        }
    }

    /**
     * Null when the key is absent or not a primitive; longOrNull reads the content, so 12 and "12"
     * give 12, and 1.5 gives null.
     */
    private fun longField(name: String, obj: JsonObject): Long? {
        val primitive = obj[name] as? JsonPrimitive ?: return null
        return primitive.longOrNull
    }

    /**
     * Writes the same five keys that decode reads back.
     */
    fun encode(list: List<MessageReminder>): String = JsonArray(list.map { reminder ->
        buildJsonObject {
            put("cid", reminder.cid)
            put("seq", reminder.seq)
            put("at", reminder.at)
            put("conv", reminder.convName)
            put("line", reminder.line)
        }
    }).toString()

    /**
     * A reminder whose at equals now is dropped; only strictly later ones remain.
     */
    fun pending(now: Long, list: List<MessageReminder>): List<MessageReminder> =
        list.filter { it.at > now }.sortedWith(ConversationOrder(25))

    /**
     * Drops every entry matching both cid and seq, duplicates included.
     */
    fun remove(list: List<MessageReminder>, cid: Long, seq: Long): ArrayList<MessageReminder> =
        list.filterNotTo(ArrayList()) { it.cid == cid && it.seq == seq }

    data class Option(val label: String, val at: Long?)
}
