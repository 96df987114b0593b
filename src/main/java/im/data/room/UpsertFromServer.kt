/*
 * Merges a batch of server messages into the local message table. It first loads the rows already
 * stored for each cid, matched by msgSeq and by clientMsgId, and caches them in three lookup maps.
 * It then inserts each unmatched message or merges it into its matched row. Each written row is
 * fed back through remember, so a later duplicate in the same batch updates that row instead of
 * inserting a second one.
 */
package im.data.room

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus

/**
 * Upserts a batch of server messages without a SELECT per incoming message.
 *
 * Existing rows are resolved with IN-queries per distinct cid in the batch
 * (in chunks of 900 keys), collected into lookup maps, and the batch is then
 * upserted with no further DB reads.
 */
internal suspend fun RoomImDatabase.upsertFromServer(list: List<Message>) {
    if (list.isEmpty()) return

    // Build local-id keyed maps for existing rows in this batch.
    val byLocalId = HashMap<Long, Message>()
    val bySeq = HashMap<Pair<Long, Long>, Long>()
    val byClientId = HashMap<Pair<Long, String>, Long>()

    // Grouping by cid lets every DAO query be scoped to one conversation.
    val byCid = list.groupBy { it.cid }
    for ((cid, group) in byCid) {
        // A msgSeq of zero or less counts as having no server sequence, so it is never queried or
        // used as a key.
        val seqs = group.map { it.msgSeq }.filter { it > 0L }.distinct()
        for (chunk in seqs.chunked(900)) {
            for (e in messageDao.getByCidAndMsgSeqs(cid, chunk))
                remember(byLocalId, bySeq, byClientId, e.toModel())
        }
        val ids = group.map { it.clientMsgId }.distinct()
        for (chunk in ids.chunked(900)) {
            for (e in messageDao.getByCidAndClientMsgIds(cid, chunk))
                remember(byLocalId, bySeq, byClientId, e.toModel())
        }
    }

    for (incoming in list) {
        val key = if (incoming.msgSeq > 0)
            bySeq[incoming.cid to incoming.msgSeq]
        else
            null
        // A sequence match wins, and the clientMsgId is the fallback. For example, an incoming
        // message with seq 0, or with an unmatched seq, is looked up by cid and clientMsgId.
        val existingId = key ?: byClientId[incoming.cid to incoming.clientMsgId]
        val existing = if (existingId != null) byLocalId[existingId] else null

        if (existing == null) {
            // A localId of 0 leaves the id to the DAO, and createdAt falls back to ts when it is
            // not positive.
            val message = incoming.copy(
                localId = 0L,
                sendStatus = SendStatus.SENT,
                createdAt = if (incoming.createdAt > 0) incoming.createdAt else incoming.ts,
                sig = when {
                    incoming.status == MessageStatus.REVOKED -> "-"
                    else -> incoming.sig
                },
            )
            val entity = message.toEntity()
            val newId = messageDao.upsert(entity)
            // Recording the new id makes a repeat of this message later in the batch take the
            // update path.
            remember(byLocalId, bySeq, byClientId, message.copy(localId = newId))
            continue
        }

        // A REVOKED or VOID row never returns to NORMAL. For example, existing REVOKED plus
        // incoming NORMAL stays REVOKED, and any other incoming status is taken as is.
        val status = if (
            (existing.status == MessageStatus.REVOKED || existing.status == MessageStatus.VOID) &&
            incoming.status == MessageStatus.NORMAL
        ) existing.status else incoming.status
        // Outside NORMAL the transcript is dropped and the content is replaced with "{}".
        val transcript = if (status == MessageStatus.NORMAL) existing.transcript else null
        val merged = existing.copy(
            msgSeq = incoming.msgSeq,
            msgId = incoming.msgId,
            clientMsgId = incoming.clientMsgId.ifEmpty { existing.clientMsgId },
            senderId = incoming.senderId,
            type = incoming.type,
            content = if (status == MessageStatus.NORMAL) incoming.content else "{}",
            mentionIds = incoming.mentionIds,
            replyToSeq = incoming.replyToSeq,
            status = status,
            sendStatus = SendStatus.SENT,
            ts = incoming.ts,
            transcript = transcript,
            sig = when {
                status == MessageStatus.REVOKED -> "-"
                // An empty incoming sig keeps the stored one.
                incoming.sig.isNotEmpty() -> incoming.sig
                else -> existing.sig
            },
        )
        // Data-class equality skips the write when nothing changed.
        if (merged != existing) {
            messageDao.update(merged.toEntity())
            // Drop the old row's keys before remembering the updated row.
            if (existing.msgSeq > 0 && bySeq[existing.cid to existing.msgSeq] == existing.localId) {
                bySeq.remove(existing.cid to existing.msgSeq)
            }
            if (byClientId[existing.cid to existing.clientMsgId] == existing.localId) {
                byClientId.remove(existing.cid to existing.clientMsgId)
            }
            remember(byLocalId, bySeq, byClientId, merged)
        }
    }
}

/**
 * Each key is owned by the first local id recorded for it, because the merge keeps the old value
 * on collision.
 */
private fun remember(
    byLocalId: HashMap<Long, Message>,
    bySeq: HashMap<Pair<Long, Long>, Long>,
    byClientId: HashMap<Pair<Long, String>, Long>,
    m: Message,
) {
    byLocalId[m.localId] = m
    if (m.msgSeq > 0) bySeq.merge(m.cid to m.msgSeq, m.localId) { old, _ -> old }
    byClientId.merge(m.cid to m.clientMsgId, m.localId) { old, _ -> old }
}
