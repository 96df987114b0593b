/*
 * Serves several Room-backed stores through one object, turning DAO rows into model objects, with
 * the shared read members choosing their store from the kind fixed at construction. Writes pass
 * through db.atomicWrite or db.write, tagged with the affected table and, for messages, the
 * conversation id. The main path is reapplyOnLateTargets. It scans one conversation's revoke and
 * card_update messages and keeps the newest update per earlier target. It applies those updates
 * through replaceCardFrom and then marks the revoked targets.
 */
package im.core.sync

import im.core.model.CalendarEvent
import im.core.model.DriveTransfer
import im.core.model.Favorite
import im.core.model.Friend
import im.core.model.FriendRequest
import im.core.model.MessageGap
import im.core.model.MessageReactions
import im.core.model.MessageStatus
import im.core.model.TenantLink
import im.core.protocol.CardUpdateContent
import im.core.protocol.ProtocolJson
import im.core.protocol.RevokeContent
import im.data.room.ClearLambda
import im.data.room.DeleteLambda
import im.data.room.ReplaceAllAppsLambda
import im.data.room.SetBadgeLambda
import im.data.room.FriendsFlow
import im.data.room.GapsObserveFlow
import im.data.room.KvEntity
import im.data.room.RoomImDatabase
import im.data.room.RoomImDatabase.Table
import im.data.room.fillGap
import im.data.room.putGap
import im.data.room.trimUpTo
import im.data.room.upsertCalendarEvents
import im.data.room.DriveTransferEntity
import im.data.room.upsertFriendRequests
import im.data.room.upsertFriends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// kind selects the store served by the shared members: 1 announcements, 2 apps,
// 3 calendar, 4 drive transfers, 7 gaps; other values take the fallback branch. M is the model
// type of the store, so that the shared reads hand their rows back typed.
@Suppress("UNCHECKED_CAST")
class LateTargets<M>(val db: RoomImDatabase, private val kind: Int) {

    /**
     * With kind 0 every shared read takes its fallback branch: get(String) reads the key-value
     * store, get(Long) and all() read favorites, and get(cid, seq) reads reactions.
     */
    constructor(db: RoomImDatabase) : this(db, 0)

    suspend fun get(key: String): M? = when (kind) {
        // Only kind 4 reads drive transfers here; every other kind returns the raw key-value
        // entry.
        4 -> db.driveDao.get(key)?.toModel()
        else -> db.kvDao.get(key)
    } as M?

    suspend fun put(rows: List<MessageReactions>) = db.atomicWrite(Table.REACTION, null) { SyncRespBlock().saveReactions(rows, db) }

    suspend fun put(gap: MessageGap) = db.atomicWrite(Table.GAP, null) { db.putGap(gap) }

    suspend fun put(key: String, value: String) = db.write(Table.KV, null) { db.kvDao.upsert(KvEntity(key, value)) }

    suspend fun get(id: Long): M? = when (kind) {
        1 -> db.announcementDao.get(id)?.toModel()
        2 -> db.appDao.get(id)?.toModel()
        3 -> db.calendarDao.get(id)?.toModel()
        else -> db.favoriteDao.get(id)?.let {
            Favorite(
                it.favoriteId, it.type, it.content, it.srcCid, it.srcSeq, it.srcConvType, it.srcConvName,
                it.srcSenderId, it.srcSenderName, it.srcTs, it.createdAt
            )
        }
    } as M?

    suspend fun get(cid: Long, seq: Long): M? = when (kind) {
        // The stored canFill flag is an integer, and any nonzero value maps to true.
        7 -> db.gapDao.get(cid, seq)?.let { MessageGap(it.cid, it.fromSeq, it.toSeq, it.canFill != 0) }
        else -> db.reactionDao.get(cid, seq)?.toModel()
    } as M?

    suspend fun all(): List<M> = when (kind) {
        1 -> db.announcementDao.all().map { it.toModel() }
        2 -> db.appDao.all().map { it.toModel() }
        3 -> db.calendarDao.all().map { it.toModel() }
        4 -> db.driveDao.all().map { it.toModel() }
        else -> db.favoriteDao.all().map {
            Favorite(
                it.favoriteId, it.type, it.content, it.srcCid, it.srcSeq, it.srcConvType, it.srcConvName,
                it.srcSenderId, it.srcSenderName, it.srcTs, it.createdAt
            )
        }
    } as List<M>

    suspend fun allFriends(): List<Friend> = db.friendDao.allFriends().map {
        Friend(it.userId, it.remark, it.createdAt)
    }

    suspend fun allRequests(): List<FriendRequest> = db.friendDao.allRequests().map {
        FriendRequest(it.status, it.requestId, it.fromUserId, it.toUserId, it.createdAt, it.updatedAt, it.message)
    }

    /**
     * An entry such as "3, x,7" yields member ids [3, 7].
     */
    suspend fun allTenantLinks(): List<TenantLink> = db.friendDao.allTenantLinks().map { link ->
        // Member ids are stored comma-separated; unparsable entries are skipped.
        val memberIds = link.memberIds.split(',').mapNotNull { it.trim().toLongOrNull() }
        TenantLink(link.linkId, link.tenantId, link.tenantName, link.tenantKind, link.direction, memberIds, link.updatedAt)
    }

    suspend fun delete(ids: Collection<Long>) = when (kind) {
        5 -> db.atomicWrite(Table.FAVORITE, null) { DeleteLambda(ids, db).deleteFavorites() }
        else -> db.atomicWrite(Table.CALENDAR, null) { DeleteLambda(ids, db).deleteCalendarEvents() }
    }

    @JvmName("deleteTasks")
    suspend fun delete(taskIds: List<String>) = db.write(Table.DRIVE, null) { DeleteLambda(taskIds, db).deleteDriveTransfers() }

    /** Drops a gap of one conversation by its start. */
    suspend fun delete(cid: Long, fromSeq: Long) = db.atomicWrite(Table.GAP, null) { db.gapDao.delete(cid, fromSeq) }

    /** Sends transfers left running by an earlier process back to the queue. */
    suspend fun recoverRunning() {
        for (t in db.driveDao.all().filter { it.state == 2 }) {
            upsert(t.toModel().copy(state = 1, updatedAt = System.currentTimeMillis()))
        }
    }

    /** Drops finished transfers last touched before [before]; returns the dropped ones. */
    suspend fun deleteOlderThan(before: Long): List<DriveTransfer> {
        val old = db.driveDao.all().filter { it.state == 5 && it.updatedAt < before }.map { it.toModel() }
        if (old.isNotEmpty()) delete(old.map { it.taskId })
        return old
    }

    suspend fun upsert(events: List<CalendarEvent>) = db.atomicWrite(Table.CALENDAR, null) { db.upsertCalendarEvents(events) }

    suspend fun upsertFriends(friends: List<Friend>) = db.atomicWrite(Table.FRIEND, null) { db.upsertFriends(friends) }

    suspend fun replaceFriendRequests(requests: List<FriendRequest>) =
        db.atomicWrite(Table.FRIEND, null) { db.upsertFriendRequests(requests) }

    fun observeFriends(): Flow<Map<Long, Friend>> =
        db.guarded(FriendsFlow(db.friendVersion, this, 0).distinctUntilChanged()) as Flow<Map<Long, Friend>>

    fun observeTenantLinks(): Flow<List<TenantLink>> =
        db.guarded(FriendsFlow(db.friendVersion, this, 2).distinctUntilChanged()) as Flow<List<TenantLink>>

    /** The gaps of one conversation, re-read on every gap write. */
    fun observe(cid: Long): Flow<*> = when (kind) {
        7 -> db.guarded(GapsObserveFlow(db.gapVersion, this, cid).distinctUntilChanged())
        else -> db.guarded(db.reactionVersion.map { db.reactionDao.getByCid(cid).associate { it.msgSeq to it.toModel().reactions } }.distinctUntilChanged())
    }

    /** Replaces the stored apps, or adds the synced favorites. */
    suspend fun replaceAll(items: List<M>) = when (kind) {
        5 -> db.atomicWrite(Table.FAVORITE, null) { ReplaceAllAppsLambda(db, ArrayList(items)).replaceFavorites() }
        else -> db.atomicWrite(Table.APP, null) { ReplaceAllAppsLambda(db, ArrayList(items)).replaceApps() }
    }

    /** Sets one app's badge count; false when no app has [appId]. */
    suspend fun setBadge(appId: Long, count: Int) = db.write(Table.APP, null) { SetBadgeLambda(db, appId, count).invokeSuspend() }

    /** Empties the favorites (kind 5) or the calendar. */
    suspend fun clearAll() = when (kind) {
        5 -> db.atomicWrite(Table.FAVORITE, null) { ClearLambda(db).clearFavorites() }
        else -> db.atomicWrite(Table.CALENDAR, null) { ClearLambda(db).clearCalendar() }
    }

    /** Drops the reactions of one conversation. */
    suspend fun clear(cid: Long) = db.atomicWrite(Table.REACTION, null) { db.reactionDao.clear(cid) }

    /** Drops the reactions at or below [seq]. */
    suspend fun deleteBelow(cid: Long, seq: Long) = db.atomicWrite(Table.REACTION, null) { db.reactionDao.deleteRange(cid, seq) }

    /** Moves the gaps of [cid] up so that none reaches at or below [floor]. */
    suspend fun trimUpTo(cid: Long, floor: Long) = db.atomicWrite(Table.GAP, null) { db.trimUpTo(cid, floor) }

    /** Drops every gap of [cid]. */
    suspend fun expire(cid: Long) = db.atomicWrite(Table.GAP, null) { db.gapDao.deleteAfter(cid, Long.MIN_VALUE) }

    /**
     * Maps each targeted seq to the highest seq among card_update messages that point at it.
     * Messages whose content or target fails to parse are skipped. For example, updates at seq 10
     * and 14 that both target 5 give {5: 14}. Because a missing entry counts as 0, an update is
     * recorded only when its own seq is positive.
     */
    suspend fun latestCardUpdates(cid: Long): HashMap<Long, Long> {
        val out = HashMap<Long, Long>()
        for (m in db.messages.ofTypes(cid, setOf("card_update"))) {
            val target = runCatching { CardUpdateContent.parse(ProtocolJson.parseToJsonElement(m.content)).targetSeq }
                .getOrNull() ?: continue
            if (m.msgSeq > (out[target] ?: 0L)) out[target] = m.msgSeq
        }
        return out
    }

    /**
     * Each version emission re-reads the whole list through all(). distinctUntilChanged drops
     * emissions whose list equals the previous one.
     */
    fun observeAll(): Flow<List<M>> = when (kind) {
        1 -> db.guarded(db.announcementVersion.map { all() }.distinctUntilChanged())
        2 -> db.guarded(db.appVersion.map { all() }.distinctUntilChanged())
        4 -> db.guarded(db.driveVersion.map { all() }.distinctUntilChanged())
        else -> db.guarded(db.calendarVersion.map { all() }.distinctUntilChanged())
    }

    /**
     * Re-reads the requests on every friend version change and emits only when the list differs
     * from the last one.
     */
    fun observeRequests(): Flow<List<FriendRequest>> = db.guarded(db.friendVersion.map { allRequests() }.distinctUntilChanged())

    suspend fun of(cid: Long): List<MessageGap> = db.gapDao.of(cid).map {
        MessageGap(it.cid, it.fromSeq, it.toSeq, it.canFill != 0)
    }

    suspend fun reapplyOnLateTargets(cid: Long, targets: Collection<Long>, prevWatermark: Long) {
        // Keeps targets from 1 up to prevWatermark minus one, so with prevWatermark 10 the targets
        // {0, 3, 10} become {3}. If none remain, nothing is read.
        val inRange = targets.filterTo(HashSet()) { it in 1 until prevWatermark }
        if (inRange.isEmpty()) return
        // One pass: collect late revokes and the latest card_update per target.
        val pendingRevoke = HashSet<Long>()
        val latestUpdate = HashMap<Long, Pair<Long, CardUpdateContent>>()
        for (m in db.messages.ofTypes(cid, setOf("revoke", "card_update"))) {
            val json = runCatching { ProtocolJson.parseToJsonElement(m.content) }.getOrNull() ?: continue
            if (m.type == "revoke") {
                val t = runCatching { RevokeContent.parse(json).targetSeq }.getOrNull() ?: continue
                // A revoke counts only when it comes after its target, so a revoke at seq 8 for
                // target 3 qualifies, while one at seq 2 does not.
                if (t in inRange && t < m.msgSeq) pendingRevoke.add(t)
            } else {
                val u = runCatching { CardUpdateContent.parse(json) }.getOrNull() ?: continue
                val t = u.targetSeq
                // Only card updates with a non-empty card body are reapplied.
                if (t in inRange && t < m.msgSeq && u.card.isNotEmpty()) {
                    val prev = latestUpdate[t]
                    // The higher-seq update replaces any earlier one, so updates at 12 and 15 for
                    // target 3 leave only the one at 15.
                    if (m.msgSeq > (prev?.first ?: 0L)) latestUpdate[t] = m.msgSeq to u
                }
            }
        }
        // Card updates are written before the revokes are marked, and any target that is also
        // being revoked is skipped.
        for ((target, entry) in latestUpdate) {
            // Revoked targets get no card update.
            if (target !in pendingRevoke) replaceCardFrom(cid, entry.second)
        }
        // Apply each late revoke at most once.
        for (target in pendingRevoke) {
            // The targets come from a set, so each one is marked once even if several revokes name
            // it.
            db.messages.markRevoked(cid, target)
        }
    }

    suspend fun replace(gap: MessageGap) = db.atomicWrite(Table.GAP, null) { db.fillGap(gap) }

    suspend fun replaceCardFrom(cid: Long, content: CardUpdateContent) {
        // The fast path needs an existing NORMAL message of type card whose stored content parses
        // to JSON equal to the update's card. Anything else falls through to a full rewrite.
        val target = db.messages.bySeq(cid, content.targetSeq)
        // When the stored card body already matches, only the signature is refreshed.
        if (target != null &&
            target.type == "card" &&
            target.status == MessageStatus.NORMAL &&
            runCatching { ProtocolJson.parseToJsonElement(target.content) }.getOrNull() == content.card
        ) {
            val targetSig = content.targetSig
            // A null targetSig leaves the signature untouched. An empty one is stored as "-" and
            // is written only when it differs from the current sig.
            if (targetSig != null) {
                val sig = targetSig.ifEmpty { "-" }
                if (sig != target.sig) {
                    db.atomicWrite(Table.MESSAGE, setOf(cid)) {
                        db.messages.putCard(cid, content.targetSeq, target.content, sig)
                    }
                }
            }
            return
        }
        val cardJson = content.card.toString()
        // A full rewrite stores a null targetSig as "" and an empty one as "-", so the two cases
        // stay distinguishable.
        val sig = content.targetSig?.ifEmpty { "-" } ?: ""
        db.atomicWrite(Table.MESSAGE, setOf(cid)) {
            db.messages.putCard(cid, content.targetSeq, cardJson, sig)
        }
    }

    /**
     * Uses db.write, like the key-value put, rather than the atomicWrite used by the other stores.
     */
    suspend fun upsert(transfer: DriveTransfer) = db.write(Table.DRIVE, null) { db.driveDao.upsert(DriveTransferEntity.fromModel(transfer)) }
}
