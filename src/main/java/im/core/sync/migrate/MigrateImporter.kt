/*
 * Imports one conversation's migration batch into the Room database as a single transaction.
 * Messages above the visible boundary are deduplicated against stored seqs and written, and stored
 * unsigned copies get their signatures back. Missing users are then added, and revoke and
 * card-update messages are re-applied. MigrateRows.merge then yields the cursor that replaces the
 * conversation's gaps and baseline, calling absorb to extend the synced seq over rows already
 * stored. The steps depend on their order: seqs read in step 1 drive the signature backfill, and
 * only messages newly written in step 1 feed step 3.
 */
package im.core.sync.migrate

import im.core.model.Conversation
import im.core.model.Message
import im.core.model.MessageGap
import im.core.model.User
import im.core.protocol.CardUpdateContent
import im.core.protocol.ProtocolJson
import im.core.protocol.RevokeContent
import im.core.sync.LateTargets
import im.data.room.RoomImDatabase

/**
 * Persists one migration conversation batch inside a single transaction. It dedups and
 * writes the batch's messages, backfills signatures, fills in missing users, re-applies
 * revokes and card updates, merges the sync cursor through [MigrateRows.merge] and then
 * updates the conversation row.
 */
class MigrateImporter(val db: RoomImDatabase) {
    val late = LateTargets<Any>(db)

    /** One conversation's decoded batch: header, users, messages and gap spans, plus the
     *  `lo..hi` range handed to the merge. */
    class ConvBatch(
        val head: MigrateRows.ConvHead,
        val users: ArrayList<User>,
        val msgs: ArrayList<Message>,
        val gaps: ArrayList<GapSpan>,
        val lo: Long,
        val hi: Long,
    )

    /**
     * Commits one conversation's batch [b] atomically.
     * @return the count reported by the message write (0 if nothing was in the window).
     */
    suspend fun commit(b: ConvBatch): Int = db.transaction {
        val h = b.head
        val cid = h.cid
        // The stored conversation, if any, supplies the receiving side of the merge.
        val existing = db.conversations.get(cid)
        val recv = existing?.let { c ->
            MigrateMerge.Recv(
                minSeq = c.minSeq, syncedSeq = c.syncedSeq,
                minVisibleSeq = c.minVisibleSeq, retainedFromSeq = c.retainedFromSeq,
                remoteMaxSeq = c.remoteMaxSeq,
                gaps = db.gaps.of(cid).map { GapSpan(it.fromSeq, it.toSeq, it.canFill) },
            )
        }
        val send = MigrateMerge.Send(
            h.minVisibleSeq, h.retainedFromSeq, b.lo, b.hi, b.gaps,
        )
        // The larger of the stored and incoming minVisibleSeq wins, so hidden history is never
        // re-imported; e.g. stored 40 and header 25 give 40, and only seqs 41 and up pass the
        // filter below.
        val boundary = maxOf(recv?.minVisibleSeq ?: h.minVisibleSeq, h.minVisibleSeq)
        val u = b.users

        // Only this conversation's messages above the visible boundary are imported.
        val inWindow = b.msgs.filter { it.cid == cid && it.msgSeq > boundary }

        // ---- (1) dedup + atomic write of the filtered set ----
        // The stored seqs of the window are read once and reused for the sig backfill below.
        var messagesWritten = 0
        var windowSeqs: Set<Long> = emptySet()
        val toWrite = arrayListOf<Message>()
        if (inWindow.isNotEmpty()) {
            // Duplicate seqs keep their first occurrence, and sorting makes first and last the
            // bounds of one range query.
            val distinct = inWindow.distinctBy { it.msgSeq }.sortedBy { it.msgSeq }
            val addMore = distinct.first().msgSeq
            val more = distinct.last().msgSeq
            windowSeqs = db.messages.seqsIn(cid, addMore, more)
            for (m in distinct) {
                // Only seqs absent from storage are queued; stored rows are never overwritten by
                // the write.
                if (m.msgSeq !in windowSeqs) toWrite.add(m)
            }
            messagesWritten = db.atomicWrite(
                RoomImDatabase.Table.MESSAGE,
                HashSet(toWrite.map { it.cid }),
            ) { MigrateMerge.verifyAndStore(toWrite, db) }
            // (1b) signature backfill for messages that were already stored without one.
            for (m in distinct) {
                // windowSeqs was read before the write, so only rows stored before this commit are
                // candidates, and only when the incoming copy carries a signature.
                if (m.msgSeq !in windowSeqs || m.sig.isEmpty()) continue
                val existingRow = db.messages.bySeq(cid, m.msgSeq) ?: continue
                if (existingRow.sig.isNotEmpty()) continue
                // Bodies match if the raw strings are equal or both parse under MigrateJson to
                // equal values; a parse failure counts as a mismatch and leaves the row unsigned.
                val sameBody = existingRow.content == m.content || try {
                    MigrateJson.parse(existingRow.content) == MigrateJson.parse(m.content)
                } catch (_: Exception) { false }
                if (sameBody) db.messages.update(existingRow.copy(sig = m.sig))
            }
        }

        // ---- (2) user gap-fill ----
        if (u.isNotEmpty()) {
            val uids = u.map { it.userId }
            val have = db.org.userIds(uids)
            // distinctBy keeps the first record per userId, and known users are never rewritten.
            val missing = u.filter { it.userId !in have }.distinctBy { it.userId }
            if (missing.isNotEmpty()) db.org.upsertUsers(missing)
        }

        // ---- (3) revoke / card re-apply over the newly written messages ----
        val added = toWrite
        // Step 3 sees only messages written in step 1; a batch whose messages were all already
        // stored re-applies nothing here.
        if (added.isNotEmpty()) {
            // (3a) re-apply pending revoke records that target this batch's messages.
            late.reapplyOnLateTargets(
                cid, added.map { it.msgSeq }, Long.MAX_VALUE,
            )

            // (3a+) clear the content of every earlier message revoked by this batch.
            for (m in added) {
                if (m.type != "revoke") continue
                // A revoke whose payload fails to parse is skipped without error.
                val rv = runCatching {
                    val payload = ProtocolJson.parseToJsonElement(m.content)
                    RevokeContent.parse(payload)
                }.getOrNull() ?: continue
                // The target must be positive and older than the revoke itself; e.g. a revoke at
                // seq 90 targeting 120 is ignored.
                if (rv.targetSeq in 1 until m.msgSeq) {
                    db.messages.markRevoked(cid, rv.targetSeq)
                }
            }

            // (3b) card re-apply: an update is applied unless a newer one for the same
            // target is already recorded.
            val cardUpdates = added.filter { it.type == "card_update" }
            if (cardUpdates.isNotEmpty()) {
                // The map from target seq to its latest recorded update seq is read once, before
                // any update in this batch is applied.
                val seqByTarget = late.latestCardUpdates(cid)
                for (m in cardUpdates) {
                    val rv = runCatching {
                        val payload = ProtocolJson.parseToJsonElement(m.content)
                        CardUpdateContent.parse(payload)
                    }.getOrNull() ?: continue
                    if (rv.targetSeq <= 0 || rv.card.isEmpty()) continue
                    val latestUpdateSeq = seqByTarget[rv.targetSeq] ?: 0L
                    // An update is skipped only when a strictly newer one is recorded; e.g.
                    // recorded 200 skips this one at 150, while an equal seq still applies.
                    if (latestUpdateSeq > m.msgSeq) continue
                    late.replaceCardFrom(cid, rv)
                }
            }
        }

        // ---- (4) synced_seq via MigrateRows.merge; absorb runs inside the transaction ----
        val retained = MigrateRows.merge(recv, send) { from -> absorb(cid, from) }

        // replace this cid's gaps with the merged ones
        val gd = db.gaps
        // Every gap of cid is hidden before the merged gaps are put back, so the merged list fully
        // replaces the old one.
        db.write(RoomImDatabase.Table.GAP, null) { gd.expire(cid) }
        for (g in retained.gaps) {
            db.gaps.put(MessageGap(cid, g.from, g.to, g.canFill))
        }

        // ---- (5) conversation baseline ----
        val base = existing?.let { c ->
            c.copy(
                syncedSeq = retained.syncedSeq, minSeq = retained.minSeq,
                // the remote watermark never moves backwards
                remoteMaxSeq = maxOf(c.remoteMaxSeq, retained.remoteMaxSeq),
                retainedFromSeq = retained.retainedFromSeq, hasMoreHistory = retained.hasMoreHistory,
            )
        } ?: Conversation(
            cid = cid, type = h.type, peerId = h.peerId, groupId = h.groupId,
            minSeq = retained.minSeq, syncedSeq = retained.syncedSeq,
            remoteMaxSeq = retained.remoteMaxSeq, minVisibleSeq = h.minVisibleSeq,
            retainedFromSeq = retained.retainedFromSeq, hasMoreHistory = retained.hasMoreHistory,
            readSeq = retained.readSeq ?: retained.remoteMaxSeq,
            isMember = h.isMember,
        )

        // last-message summary recomputed from the stored messages
        val lv = db.messages.lastVisible(cid)
        val lastMsgSeq = lv?.msgSeq ?: 0L
        // With no visible message lastMsgSeq becomes 0, while the timestamp only ever moves
        // forward from the baseline.
        val lastMsgTs = lv?.let { maxOf(base.lastMsgTs, it.displayTime) } ?: base.lastMsgTs
        val done = base.copy(lastMsgSeq = lastMsgSeq, lastMsgTs = lastMsgTs)
        db.conversations.upsert(done)

        // The count covers only the step 1 message write, not signature backfills or re-applied
        // updates.
        return@transaction messagesWritten
    }

    /**
     * Starting at [start], advances over every seq of [cid] that is already stored, reading
     * 500 seqs per query, and returns the last seq before the first hole.
     */
    private suspend fun absorb(cid: Long, start: Long): Long {
        // Example: start 10 with seqs 11..509 stored and 510 missing; the chunk 11..510 advances
        // reached to 509, a step of 499, so 509 is returned.
        var synced = start
        while (true) {
            val chunk = db.messages.seqsIn(cid, synced + 1, synced + 500L)
            var reached = synced
            while (chunk.contains(reached + 1)) {
                reached += 1
            }
            // A full step of 500 means the whole chunk was stored, so scanning continues from its
            // end; if start+1 is missing, start itself is returned.
            if (reached - synced < 500L) return reached // hole found inside this chunk
            synced = reached
        }
    }
}
