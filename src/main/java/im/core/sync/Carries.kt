/*
 * Decides which stored messages may travel as carries, renders them as JSON and splices them into
 * an outgoing wire object. of filters a Message into a MessageCarry, toJson turns that into a JSON
 * object with the content embedded as nested JSON, and attachToWire puts the results under a merge
 * or copy section. The other helpers parse and re-encode sets of dismissed keys, drop keys whose
 * block id has gone, and split lists into size-bounded batches.
 */
package im.core.sync

import im.core.model.Message
import im.core.model.MessageCarry
import im.core.model.MessageStatus
import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal object Carries {
    /**
     * Returns null for a message that is unsequenced, unsigned (empty or "-" signature) or not
     * NORMAL; otherwise it copies the fields as they are.
     */
    fun of(m: Message, serverPullMax: Long, now: Long): MessageCarry? {
        if (m.msgSeq <= 0L) return null
        if (m.sig.isEmpty() || m.sig == "-") return null
        if (m.status != MessageStatus.NORMAL) return null
        // 48 小时内且未被拉取过的消息不携带
        if (m.msgSeq > serverPullMax && m.ts >= now - 172_800_000L) return null
        return MessageCarry(
            msgSeq = m.msgSeq,
            senderId = m.senderId,
            ts = m.ts,
            type = m.type,
            content = m.content,
            sig = m.sig,
        )
    }

    fun toJson(c: MessageCarry, withBinSeq: Boolean): JsonObject? {
        // Malformed content or a non-object value (array, primitive) makes the whole carry null
        // instead of throwing.
        val replay = runCatching { ProtocolJson.parseToJsonElement(c.content) }.getOrNull() as? JsonObject
            ?: return null
        return buildJsonObject {
            // Only msg_seq is optional; every other field is always written.
            if (withBinSeq) put("msg_seq", c.msgSeq)
            put("sender_id", c.senderId)
            put("ts", c.ts)
            put("type", c.type)
            put("content", replay)
            put("sig", c.sig)
        }
    }

    /**
     * merge wins over copy, and then only items matter: empty items leave root unchanged. New
     * objects are built each time, so root itself is never modified.
     */
    fun attachToWire(root: JsonObject, items: List<JsonElement>, appended: JsonObject?): JsonObject {
        val merge = root["merge"] as? JsonObject
        if (merge != null) {
            if (items.isEmpty()) return root
            val newMerge = JsonObject(merge + ("carry" to JsonArray(items)))
            return JsonObject(root + ("merge" to newMerge))
        }
        val copy = root["copy"] as? JsonObject ?: return root
        // A copy that already holds favorite_id, or a missing appended carry, leaves root as it
        // is.
        if (appended == null || "favorite_id" in copy) return root
        val newCopy = JsonObject(copy + ("carry" to appended))
        return JsonObject(root + ("copy" to newCopy))
    }

    /**
     * Null, malformed or non-object input all give an empty object.
     */
    fun parse(raw: String?): JsonObject =
        runCatching { raw?.let { ProtocolJson.parseToJsonElement(it) as? JsonObject } }.getOrNull()
            ?: JsonObject(emptyMap())

    fun encodeDismissed(keys: Set<String>): String =
        JsonArray(keys.map { JsonPrimitive(it) }).toString()

    // 收集 items 中各条目的 block_id；没有 items 数组时返回 null。
    internal fun blockIds(obj: JsonObject): HashSet<Long>? {
        val items = obj["items"] as? JsonArray ?: return null
        val ids = HashSet<Long>()
        for (element in items) {
            val id = ((element as? JsonObject)?.get("block_id") as? JsonPrimitive)?.longOrNull
            if (id != null) ids.add(id)
        }
        return ids
    }

    // 只保留 "blockId:..." 形式的 key 中 blockId 仍存在的项；blocked 为 null 时原样返回。
    internal fun prune(keys: Set<String>, blocked: HashSet<Long>?): Set<String> {
        if (blocked == null) return keys
        // A key with no numeric prefix is dropped because null is never in blocked: with blocked
        // {7}, "7:a" stays while "8:a" and "x:a" go. Input order is kept.
        return keys.filterTo(LinkedHashSet()) { it.substringBefore(':').toLongOrNull() in blocked }
    }

    /**
     * Packs greedily in input order; an item larger than the limit still gets a batch of its own.
     * Sizes 300000, 300000, 100000 give [300000] and [300000, 100000].
     */
    fun <T> chunkBySize(items: List<T>, contentSize: (T) -> Int): List<List<T>> {
        val batches = mutableListOf<MutableList<T>>()
        var cur = mutableListOf<T>()
        var curSize = 0
        for (it in items) {
            val sz = contentSize(it)
            // 每批最多 512 KiB
            if (cur.isNotEmpty() && curSize + sz > 524_288) {
                batches += cur
                cur = mutableListOf()
                curSize = 0
            }
            cur += it
            curSize += sz
        }
        if (cur.isNotEmpty()) batches += cur
        return batches
    }

    // 客户端消息 ID 生成器。
    val Uuid = ClientMsgIdGenerator()
}
