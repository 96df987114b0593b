/*
 * On the old device, builds a migration plan and then streams it over a MigrateChannel. plan pages
 * through each conversation's confirmed messages to count the messages, estimate the bytes and
 * collect file references. run sends a manifest and waits for "ready". It then sends each
 * conversation through sendConv and waits for its ack, streams the files in chunks, and finishes
 * with a done handshake. Progress is one MigrateProgress value, replaced by copy and passed to
 * onProgress after every step, so plan must run before run.
 */
package im.core.sync.migrate

import im.core.model.Conversation
import im.core.model.Message
import im.core.model.MessageStatus
import im.data.room.RoomImDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/* 老机侧：出包 + 把包流给 [MigrateChannel]。
 *
 * [candidates] 看的是会话在 minVisibleSeq 之后还有没有未被本地删除的消息。 */
class MigrateSender(
    val db: RoomImDatabase,
    val files: LocalFiles = LocalFiles.OfMessage,
) {
    /**
     * lo is an exclusive lower bound, so only messages with seq above lo are sent; hi is syncedSeq
     * taken at plan time.
     */
    class ConvPlan(val conv: Conversation, val lo: Long, val hi: Long, val count: Int, val senders: HashSet<Long>)
    class FileRef(val cid: Long, val seq: Long, val size: Long)
    class Plan(val convs: ArrayList<ConvPlan>, val msgs: Long, val files: ArrayList<FileRef>, val bytes: Long)

    /**
     * Only the first page of up to 500 confirmed messages after max(minVisibleSeq, 0) is checked
     * for a surviving message.
     */
    suspend fun candidates(): List<Conversation> =
        db.conversations.all().filter { c ->
            db.messages.confirmedAfter(c.cid, maxOf(c.minVisibleSeq, 0L), 500).any { !it.isLocallyDeleted() }
        }.sortedWith(MigrateMergeComparator(2))

    // 只算体量：会话、条数、字节和要带的文件，进度条要先有分母。
    suspend fun plan(options: MigrateOptions): Plan = withContext(Dispatchers.IO) {
        val convs = ArrayList<ConvPlan>()
        val fileRefs = ArrayList<FileRef>()
        var msgs = 0L
        var bytes = 0L
        for (c in db.conversations.all().sortedWith(MigrateMergeComparator(3))) {
            val cids = options.cids
            if (cids != null && c.cid !in cids) continue
            val sinceTs = options.sinceTs
            // 按时间起点时，lo 在碰到第一条不早于 sinceTs 的消息时才定。
            var lo: Long? = if (sinceTs == null) c.minSeq else null
            val senders = HashSet<Long>()
            var count = 0
            // Without sinceTs, paging starts at the higher of minVisibleSeq and minSeq; with
            // sinceTs it starts at minVisibleSeq, and the time filter below decides lo.
            var cur = if (sinceTs == null) maxOf(c.minVisibleSeq, c.minSeq) else c.minVisibleSeq
            while (true) {
                val page = db.messages.confirmedAfter(c.cid, cur, 500)
                if (page.isEmpty()) break
                cur = page.last().msgSeq
                for (m in page) {
                    // Applied whatever the paging start, so hidden history is never counted.
                    if (m.msgSeq <= c.minVisibleSeq) continue
                    if (m.isLocallyDeleted()) continue
                    if (lo == null) {
                        if (m.ts < sinceTs!!) continue
                        // Setting lo one below the first qualifying seq lets that message pass the
                        // seq <= lo check. For example, first message at or after sinceTs with seq
                        // 120 and minSeq 100 gives lo 119, so 120 counts; with minSeq 130, lo is
                        // 130 and 120 is skipped.
                        lo = maxOf(m.msgSeq - 1, c.minSeq)
                    }
                    if (m.msgSeq <= lo) continue
                    count++
                    senders.add(m.senderId)
                    // Uses the same weight as sendConv, serialized row length plus one, so the
                    // estimate tracks the message frames.
                    bytes += MigrateRows.message(m).toString().toByteArray().size + 1
                    // Files are counted only for NORMAL messages of FILE_TYPES with a non-empty
                    // local file; the located handle is always released.
                    if (options.withFiles && m.status == MessageStatus.NORMAL && m.type in FILE_TYPES) {
                        val f = files.locate(m)
                        if (f != null) {
                            try {
                                val n = f.file.length()
                                if (n > 0) { fileRefs.add(FileRef(c.cid, m.msgSeq, n)); bytes += n }
                            } finally {
                                f.release()
                            }
                        }
                    }
                }
            }
            // 没有要带的消息或定不下 lo 的会话不进计划。
            if (count != 0 && lo != null) { convs.add(ConvPlan(c, lo, c.syncedSeq, count, senders)); msgs += count }
        }
        Plan(convs, msgs, fileRefs, bytes)
    }

    @Throws(MigrateException::class)
    suspend fun run(channel: MigrateChannel, p: Plan, onProgress: (MigrateProgress) -> Unit): MigrateDone {
        // 握手：先发 manifest，等新机回 ready。
        channel.send(buildJsonObject { put("t", "manifest"); put("convs", p.convs.size); put("msgs", p.msgs); put("files", p.files.size); put("bytes", p.bytes) })
        channel.expect("ready")

        // 字节进度只算文件。
        var total = 0L
        // The byte total covers only the planned file sizes, not the message bytes in p.bytes.
        for (f in p.files) total += f.size
        var done = MigrateProgress(convDone = 0, msgsDone = 0, convTotal = p.convs.size, msgsTotal = p.msgs, bytesDone = 0, bytesTotal = total)
        onProgress(done)

        for (cp in p.convs) {
            sendConv(channel, cp)
            val ack = channel.expect("ack")
            // Acks are matched strictly in order, one per conversation; a mismatched cid aborts
            // with BROKEN.
            if (ack.long("cid", 0L) != cp.conv.cid) throw MigrateException(MigrateFailure.BROKEN, "ack for another conversation", null)
            done = done.copy(convDone = done.convDone + 1, msgsDone = done.msgsDone + cp.count)
            onProgress(done)
        }

        // idx 只对真正发出去的文件递增。
        var idx = 0
        for (ref in p.files) {
            // Files whose message or local copy vanished after planning are skipped without
            // advancing idx, so bytesDone can end below total.
            val m = db.messages.bySeq(ref.cid, ref.seq) ?: continue
            val f = files.locate(m) ?: continue
            try {
                // sha256 在 IO 线程上算。
                val (len, sha) = withContext(Dispatchers.IO) { sha256(f.file) }
                if (len <= 0) continue
                channel.send(buildJsonObject {
                    put("t", "file"); put("idx", idx); put("cid", ref.cid); put("msg_seq", ref.seq)
                    put("kind", f.kind); put("name", f.name); put("size", len); put("sha256", sha)
                })
                // 512 KiB chunks: a 1,200,000-byte file goes as 524288, 524288 and 151424.
                val buf = ByteArray(512 * 1024)
                var left = len
                val input = withContext(Dispatchers.IO) { FileInputStream(f.file) }
                input.use { fis ->
                    while (left > 0) {
                        val want = minOf(buf.size.toLong(), left).toInt()
                        val got = withContext(Dispatchers.IO) { fis.read(buf, 0, want) }
                        if (got <= 0) break
                        channel.sendChunk(idx, buf, got)
                        left -= got
                        done = done.copy(bytesDone = done.bytesDone + got)
                        onProgress(done)
                    }
                }
                // The file header and earlier chunks were already sent when this throws.
                if (left > 0) throw MigrateException(MigrateFailure.LOCAL, "file shrank while sending", null)
                idx++
            } finally {
                f.release()
            }
        }
        channel.send(buildJsonObject { put("t", "done") })
        val fin = channel.expect("done_ok")
        // Counts reported back by the new device, 0 when a field is absent.
        return MigrateDone(p.convs.size, fin.long("files", 0L).toInt(), fin.long("msgs", 0L))
    }

    private fun sha256(file: File): Pair<Long, String> {
        val md = MessageDigest.getInstance("SHA-256")
        var n = 0L
        FileInputStream(file).use { fis ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val got = fis.read(buf); if (got < 0) break
                md.update(buf, 0, got); n += got
            }
        }
        // Lowercase hex, two digits per byte, giving 64 characters.
        return n to md.digest().joinToString("") { "%02x".format(it) }
    }

    // 按每帧 900000 字节的预算把 rows 切成多帧发。
    suspend fun sendChunked(channel: MigrateChannel, type: String, rows: List<JsonObject>) {
        val cap = 900000
        var buf = ArrayList<JsonObject>()
        var size = 0
        var sent = false
        for (r in rows) {
            val w = r.toString().toByteArray().size + 1
            // A flush happens only when the buffer is non-empty, so a single row above the cap
            // still goes out alone. With 400000-byte rows, two fit (800002) and the third forces a
            // flush.
            if (buf.isNotEmpty() && size + w > cap) {
                channel.send(buildJsonObject { put("t", type); put("items", JsonArray(buf.toList())) })
                buf = ArrayList(); size = 0; sent = true
            }
            buf.add(r); size += w
        }
        // 一帧都没发过时也要发一帧，哪怕 items 是空的。
        if (buf.isNotEmpty() || !sent) channel.send(buildJsonObject { put("t", type); put("items", JsonArray(buf.toList())) })
    }

    suspend fun sendConv(channel: MigrateChannel, cp: ConvPlan) {
        val c = cp.conv
        channel.send(buildJsonObject { put("t", "conv"); put("conv", buildJsonObject {
            put("cid", c.cid); put("type", c.type.value); put("peer_id", c.peerId); put("group_id", c.groupId)
            put("is_member", if (c.isMember) 1 else 0); put("min_visible_seq", c.minVisibleSeq)
            put("retained_from_seq", c.retainedFromSeq)
        }) })

        // No senders means an empty list, and sendChunked still sends one empty users frame.
        val users = if (cp.senders.isEmpty()) emptyList() else db.org.users(cp.senders).values.map { u ->
            buildJsonObject { put("user_id", u.userId); put("name", u.name); put("name_pinyin", u.namePinyin); put("name_initials", u.nameInitials)
                put("avatar", u.avatar); put("phone", u.phone); put("im_id", u.imId); put("gender", u.gender)
                put("signature", u.signature); put("email", u.email); put("tel", u.tel)
                // The nested work status is sent as a JSON string, or an empty string when absent.
                put("work_status", u.workStatus?.let { w -> buildJsonObject { put("kind", w.kind); put("text", w.text); put("expire_at", w.expireAt) }.toString() } ?: "")
                put("main_dept_id", u.mainDeptId)
                put("status", u.status); put("role", u.role); put("kind", u.kind)
                put("tenant_id", u.tenantId); put("tenant_name", u.tenantName); put("tenant_kind", u.tenantKind)
                put("updated_at", u.updatedAt)
            }
        }
        sendChunked(channel, "users", users)

        // 从 lo 起分页读，跳过 minVisibleSeq 及以下和本地删除的；每帧最多 500 条。
        var cur = cp.lo; val buf = ArrayList<JsonObject>(); var size = 0
        suspend fun flush() {
            if (buf.isEmpty()) return
            channel.send(buildJsonObject { put("t", "msgs"); put("cid", c.cid); put("items", JsonArray(buf.toList())) })
            buf.clear(); size = 0
        }
        while (true) {
            val page = db.messages.confirmedAfter(c.cid, cur, 500)
            if (page.isEmpty()) break
            cur = page.last().msgSeq
            for (m in page) {
                if (m.msgSeq <= c.minVisibleSeq) continue
                if (m.isLocallyDeleted()) continue
                val row = MigrateRows.message(m)
                val w = row.toString().toByteArray().size + 1
                // Flushes before adding, when the frame already holds 500 rows or the new row
                // would pass 900000 bytes.
                if (buf.size >= 500 || size + w > 900000) flush()
                buf.add(row); size += w
            }
        }
        flush()

        // 只报裁到 (lo, hi] 里的缺口。
        val gaps = if (cp.hi <= cp.lo) emptyList() else db.gaps.of(c.cid).mapNotNull { g ->
            val from = maxOf(g.fromSeq, cp.lo + 1); val to = minOf(g.toSeq, cp.hi)
            if (from <= to) buildJsonObject { put("from", from); put("to", to); put("can_fill", if (g.canFill) 1 else 0) } else null
        }
        channel.send(buildJsonObject { put("t", "gaps"); put("cid", c.cid); put("items", JsonArray(gaps)) })
        // Closes the conversation with its bounds; run then waits for the matching ack.
        channel.send(buildJsonObject { put("t", "conv_end"); put("cid", c.cid); put("lo", cp.lo); put("hi", cp.hi) })
    }

    /**
     * Compared against the message type string in plan.
     */
    companion object { val FILE_TYPES = setOf("image", "file", "audio") }
}

/** A message the user deleted on this device: its row stays, blanked, with status VOID. */
internal fun Message.isLocallyDeleted(): Boolean = status == MessageStatus.VOID

/** Finds the local file of a message that is to travel with the migration. */
fun interface LocalFiles {
    fun locate(m: Message): LocalFile?

    companion object {
        /** The file at the message's own local path, when it is still there. */
        val OfMessage = LocalFiles { m ->
            val file = java.io.File(m.localPath)
            if (m.localPath.isEmpty() || !file.isFile) null
            else LocalFile(file, m.type, runCatching { (MigrateJson.parse(m.content) as JsonObject).str("name") }.getOrNull().orEmpty().ifEmpty { file.name }) {}
        }
    }
}
