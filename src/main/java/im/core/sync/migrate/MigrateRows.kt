/*
 * Decodes the loosely typed JSON rows of a migration (conversations, gaps, messages, users) into
 * model objects, and encodes messages back into the same row shape. Every field read goes through
 * the lenient long/str helpers, so a missing or malformed field becomes a default and does not
 * throw. Only a bad key (cid, from/to, msg_seq, user_id) makes a row decoder return null. merge
 * combines the receiver's stored progress with one sender batch, using the FileHash range helpers
 * to compute new seq bounds and gaps.
 */
package im.core.sync.migrate

import im.core.model.ConvType
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.model.User
import im.core.model.WorkStatus
import im.core.sync.FileHash
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** 迁移行的 JSON 解码/编码与区间合并。 */
object MigrateRows {

    /** conversation 行解码结果;cid<=0 的坏行由 convOf 跳过。 */
    data class ConvHead(
        val cid: Long, val type: ConvType, val peerId: Long, val groupId: Long,
        val isMember: Boolean, val minVisibleSeq: Long, val retainedFromSeq: Long,
    )

    fun convOf(o: JsonObject): ConvHead? {
        val cid = o.long("cid")
        if (cid <= 0) return null
        /**
         * Missing "type", "is_member" and "status"-like fields default to 1, so a row without
         * is_member counts as a member. Other numeric fields fall back to 0.
         */
        return ConvHead(
            cid = cid,
            type = ConvType.of(o.long("type", 1L).toInt()),
            peerId = o.long("peer_id"),
            groupId = o.long("group_id"),
            isMember = o.long("is_member", 1L) != 0L,
            minVisibleSeq = o.long("min_visible_seq"),
            retainedFromSeq = o.long("retained_from_seq"),
        )
    }

    /** gap 行解码;from<=0 或 to<from 视为坏行。 */
    fun gapOf(o: JsonObject): GapSpan? {
        val from = o.long("from")
        val to = o.long("to")
        if (from <= 0 || to < from) return null
        // A one-seq gap with from == to is accepted, and any nonzero can_fill means fillable.
        return GapSpan(from, to, o.long("can_fill") != 0L)
    }

    fun messageOf(o: JsonObject, cid: Long): Message? {
        val seq = o.long("msg_seq")
        if (seq <= 0) return null
        // content:对象/数组→原样 JSON 串;字符串→原样串。
        val content = when (val c = o["content"]) {
            is JsonPrimitive -> c.contentOrNull ?: "{}"
            is JsonObject -> c.toString()
            is JsonArray -> c.toString()
            else -> "{}"
        }
        // The single ts value fills both createdAt and ts.
        val ts = o.long("ts")
        // Without client_msg_id, cid 7 and seq 42 give "migrated-7-42", which is unique within the
        // conversation.
        return Message(
            cid = cid, msgSeq = seq,
            msgId = o.long("msg_id"),
            clientMsgId = o.str("client_msg_id").ifEmpty { "migrated-$cid-$seq" },
            senderId = o.long("sender_id"), type = o.str("msg_type"),
            content = content,
            mentionIds = when (val m = o["mention_ids"]) {
                // 字符串(逗号拼接)
                is JsonPrimitive -> (m.contentOrNull ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }
                // 数组
                is JsonArray -> m.mapNotNull { (it as? JsonPrimitive)?.longOrNull }
                else -> emptyList()
            },
            replyToSeq = o.long("reply_to_seq"),
            // 状态/本地标位/转写照搬,发送状态统一为 SENT;local_flags 只留低两位。
            status = MessageStatus.of(o.long("status", 1L).toInt()),
            sendStatus = SendStatus.SENT,
            createdAt = ts, ts = ts,
            localFlags = o.long("local_flags").toInt() and 3,
            transcript = (o["transcript"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull,
            sig = o.str("sig"),
        )
    }

    /** (from,to] 区间,空区间返空。 */
    fun span(from: Long, to: Long): List<LongRange> =
        if (to > from) listOf((from + 1)..to) else emptyList()

    /** 不可补的 gap → 归一化区间列表。 */
    fun zeros(serverZero: List<GapSpan>): ArrayList<LongRange> =
        FileHash.normalize(serverZero.filter { !it.canFill }.map { it.from..it.to })

    fun userOf(o: JsonObject): User? {
        val id = o.long("user_id")
        if (id <= 0) return null
        // work_status holds a nested JSON string. A parse error, or a value that is not an object,
        // fails the cast inside runCatching and leaves workStatus null.
        val ws = o.str("work_status").ifEmpty { null }?.let {
            runCatching {
                val w = MigrateJson.parse(it) as JsonObject
                WorkStatus(w.long("expire_at"), w.str("kind"), w.str("text"))
            }.getOrNull()
        }
        return User(
            userId = id, name = o.str("name"), namePinyin = o.str("name_pinyin"),
            nameInitials = o.str("name_initials"), avatar = o.str("avatar"),
            phone = o.str("phone"), mainDeptId = o.long("main_dept_id"),
            status = o.long("status", 1L).toInt(),
            updatedAt = o.long("updated_at"), role = o.long("role", 1L).toInt(),
            imId = o.str("im_id"), gender = o.long("gender").toInt(),
            signature = o.str("signature"), email = o.str("email"), tel = o.str("tel"),
            kind = o.long("kind", 1L).toInt(),
            tenantId = o.long("tenant_id"), tenantName = o.str("tenant_name"),
            tenantKind = o.long("tenant_kind", 1L).toInt(),
            workStatus = ws,
        )
    }

    /**
     * 合并已收到的进度与本批发送端区间,得出新的 minSeq/syncedSeq 与 gap 列表。
     * [maxSeqOf] 以合并后的 syncedSeq 取对端最大 seq。
     */
    internal suspend fun merge(
        recv: MigrateMerge.Recv?,
        send: MigrateMerge.Send,
        maxSeqOf: suspend (Long) -> Long,
    ): MigrateMerge.Result {
        val hasRecv = recv != null
        // With no stored progress, the sender's minVisibleSeq stands in and every other progress
        // field is 0.
        val r = recv ?: MigrateMerge.Recv(0L, 0L, send.minVisibleSeq, 0L, 0L, emptyList())
        val retainedFrom = maxOf(r.retainedFromSeq, send.retainedFromSeq)
        val minVisible = r.minVisibleSeq
        // floor is the lowest seq still visible and retained; the fillable decision and the minSeq
        // > floor flag both compare against it.
        val floor = maxOf(minVisible, retainedFrom)
        val lo = send.lo
        val hi = send.hi
        // lo >= hi means the batch covers no seqs, since the span (lo, hi] is empty.
        val sendEmpty = lo >= hi
        var minSeq: Long
        var syncedSeq: Long
        val covered: List<LongRange>
        val oldGaps: List<GapSpan>
        if (hasRecv) {
            minSeq = r.minSeq
            syncedSeq = r.syncedSeq
            covered = span(minSeq, syncedSeq)
            oldGaps = r.gaps
            if (!sendEmpty) {
                // Example with minSeq 10, syncedSeq 20, lo 15, hi 30 and minVisible 0: minSeq
                // stays 10 and syncedSeq becomes 30.
                minSeq = maxOf(minOf(minSeq, lo), minVisible)
                syncedSeq = maxOf(syncedSeq, hi)
            }
        } else {
            // First batch with an empty span, for example lo = hi = 5 and minVisible 3: minSeq and
            // syncedSeq both become 5.
            if (sendEmpty) {
                minSeq = maxOf(hi, minVisible)
                syncedSeq = minSeq
            } else {
                minSeq = maxOf(lo, minVisible)
                syncedSeq = maxOf(hi, minVisible)
            }
            covered = emptyList()
            oldGaps = emptyList()
        }
        // 旧 gap 去掉已覆盖段,再并入发送端在 (lo,hi] 之外的 gap
        var gaps = FileHash.subtract(oldGaps.map { it.from..it.to }, covered)
        val sendGaps = send.gaps
        if (!sendEmpty) {
            gaps = FileHash.normalize(gaps + FileHash.subtract(sendGaps.map { it.from..it.to }, span(lo, hi)))
        }
        // Gaps are clipped to the new (minSeq, syncedSeq] window.
        val open = FileHash.intersect(gaps, span(minSeq, syncedSeq))
        // 两端都标为不可补的区间
        val zero = FileHash.intersect(zeros(oldGaps), zeros(sendGaps))
        val marked = ArrayList<Pair<LongRange, Boolean>>()
        // A range still inside an open gap is flagged true, which always makes it not fillable.
        for (range in FileHash.intersect(open, zero)) marked.add(range to true)
        // A range outside the open gaps is flagged false, and it becomes fillable only if it ends
        // above floor.
        for (range in FileHash.subtract(zero, open)) marked.add(range to false)
        // Both loops add ranges in no shared order, so the list is sorted by start before adjacent
        // ranges are joined.
        marked.sortBy { it.first.first }
        val merged = ArrayList<GapSpan>()
        for ((range, inOpen) in marked) {
            val canFill = !inOpen && range.last > floor
            val prev = merged.lastOrNull()
            // 与上一段首尾相接且可补性相同则连成一段
            if (prev != null && prev.canFill == canFill && prev.to == range.first - 1) {
                merged[merged.size - 1] = GapSpan(prev.from, range.last, prev.canFill)
                continue
            }
            merged.add(GapSpan(range.first, range.last, canFill))
        }
        // maxSeqOf is called once, with the merged syncedSeq, and it can only raise the value.
        val synced = maxOf(syncedSeq, maxSeqOf(syncedSeq))
        val remoteMax = maxOf(r.remoteMaxSeq, synced)
        // The last argument is remoteMax only for a first batch; otherwise it is null.
        return MigrateMerge.Result(
            minSeq, synced, remoteMax, retainedFrom, minSeq > floor, merged,
            if (hasRecv) null else remoteMax,
        )
    }

    // -------- 导出序列化 --------

    fun message(m: Message) = buildJsonObject {
        // content is written as a string, and messageOf accepts that string form back unchanged.
        put("cid", m.cid); put("msg_seq", m.msgSeq); put("msg_id", m.msgId)
        put("client_msg_id", m.clientMsgId); put("sender_id", m.senderId)
        put("msg_type", m.type); put("content", m.content) // 已是 JSON 串
        // The comma-joined form is read back by the string branch of messageOf.
        put("mention_ids", m.mentionIds.joinToString(","))
        put("reply_to_seq", m.replyToSeq); put("status", m.status.value); put("ts", m.ts)
        // A null transcript is written as JSON null, which messageOf reads back as null.
        put("transcript", m.transcript)
        // The same two-bit mask as on import, so a value of 6 is written as 2.
        put("local_flags", m.localFlags and 3)
        put("sig", m.sig)
    }
}

/** 字段宽转:数字、数字串、true/false 都容错解析,缺失或无法解析取缺省。 */
internal fun JsonObject.long(key: String, default: Long = 0L): Long {
    // Objects, arrays and missing keys all yield the default.
    val p = this[key] as? JsonPrimitive ?: return default
    if (p is JsonNull) return default
    p.longOrNull?.let { return it } // 数字原生取
    val s = p.contentOrNull ?: return default
    // A numeric string with a fraction is truncated, so "12.7" gives 12, and "true" gives 1.
    // Any other text, such as "abc", gives the default.
    return s.toDoubleOrNull()?.toLong() ?: when (s) {
        "true" -> 1L
        "false" -> 0L
        else -> default
    }
}

/**
 * Never returns null; missing, null, object or array values become "", which callers turn into
 * defaults with ifEmpty.
 */
internal fun JsonObject.str(key: String): String = when (val p = this[key]) {
    is JsonPrimitive -> if (p is JsonNull) "" else (p.contentOrNull ?: "")
    else -> ""
}
