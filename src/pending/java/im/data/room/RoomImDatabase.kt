/*
 * Wraps a Room database and tracks per-table version counters that move each time a write to that
 * table is published. Writes go through write, atomicWrite or transaction. Inside a transaction,
 * the touched tables and ids are collected on a Tx coroutine-context element and published once
 * when the transaction finishes. Outside a transaction, each write is published right after its
 * block finishes. The DAOs are taken from room once, at construction.
 */
package im.data.room

import androidx.annotation.GuardedBy
import androidx.room.withTransaction
import im.core.sync.LateTargets
import im.core.sync.SendChain
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

class RoomImDatabase(
  internal val room: ImRoomDatabase,
  internal val observeOn: CoroutineDispatcher?,
) {
  companion object {
    data class Rebuilt(
      val unsent: LocalDbFiles.Unsent?,
      val backupAt: Long?,
    )

    data class Opened(
      val db: RoomImDatabase,
      val rebuilt: Rebuilt?,
      val plaintext: Boolean,
    )
  }

  /**
   * Bumped by one on every published message write, whether or not the write names conversation
   * ids.
   */
  internal val msgVersion = MutableStateFlow(0L)

  // Per-conversation message write counters.
  internal val cidMsgVersion = ConcurrentHashMap<Long, Long>()

  /**
   * Bumped only for message writes that name no conversation ids, which means all conversations.
   */
  @Volatile
  internal var allMsgVersion = 0L
  internal val convVersion = MutableStateFlow(0L)
  internal val orgVersion = MutableStateFlow(0L)

  // Org version → ids written at that version (null = all).
  @GuardedBy("orgLog")
  internal val orgLog = TreeMap<Long, Set<Long>?>()
  internal val groupVersion = MutableStateFlow(0L)

  private val appVersion = MutableStateFlow(0L)
  private val friendVersion = MutableStateFlow(0L)
  private val announcementVersion = MutableStateFlow(0L)
  private val calendarVersion = MutableStateFlow(0L)
  private val favoriteVersion = MutableStateFlow(0L)
  private val driveVersion = MutableStateFlow(0L)
  private val reactionVersion = MutableStateFlow(0L)
  private val gapVersion = MutableStateFlow(0L)

  internal val messageDao = room.messages()
  internal val convDao = room.conversations()
  internal val orgDao = room.org()
  internal val groupDao = room.groups()
  internal val kvDao = room.kv()
  internal val appDao = room.apps()
  internal val friendDao = room.friends()
  internal val announcementDao = room.announcements()
  internal val calendarDao = room.calendar()
  private val favoriteDao = room.favorites()
  private val driveDao = room.driveTransfers()
  internal val reactionDao = room.reactions()
  internal val gapDao = room.gaps()

  val messages = `RoomImDatabase$groups$1`(this, 1)
  val conversations = `RoomImDatabase$conversations$1`(this)

  internal val org = SendChain(this, 8)
  internal val groups = `RoomImDatabase$groups$1`(this, 0)
  private val apps = LateTargets(this, 2)
  val friends = LateTargets(this, 6)
  private val announcements = LateTargets(this, 1)
  private val calendar = LateTargets(this, 3)
  private val driveTransfers = LateTargets(this, 4)
  private val favorites = LateTargets(this, 5)
  private val reactions = LateTargets(this, 9)
  private val gaps = LateTargets(this, 7)
  private val kv = LateTargets(this, 8)

  @Volatile
  var lastWriteAt = 0L
    private set

  /** Bumps the version counters of every table in [tables]. */
  fun publish(tables: Set<Table>, msgCids: Set<Long>?, orgIds: Set<Long>?) {
    // An empty set leaves lastWriteAt untouched, though the message and org branches below are
    // also skipped.
    if (tables.isNotEmpty()) lastWriteAt = System.currentTimeMillis()
    if (Table.MESSAGE in tables) {
      if (msgCids == null) {
        allMsgVersion++
      } else {
        // Each listed conversation gets one increment. For example, cids {3, 5} with cid 3 at 2
        // and cid 5 absent leave 3 at 3 and 5 at 1.
        for (c in msgCids) cidMsgVersion.merge(c, 1L, Long::plus)
      }
      msgVersion.value += 1
    }
    if (Table.CONVERSATION in tables) convVersion.value += 1
    if (Table.ORG in tables) {
      // The new version is computed, logged and stored under one lock, so every org version has
      // exactly one orgLog entry. A null orgIds is stored as null, meaning all ids.
      synchronized(orgLog) {
        val v = orgVersion.value + 1
        orgLog[v] = orgIds?.toSet()
        orgVersion.value = v
      }
    }
    if (Table.GROUP in tables) groupVersion.value += 1
    if (Table.APP in tables) appVersion.value += 1
    if (Table.FRIEND in tables) friendVersion.value += 1
    if (Table.ANNOUNCEMENT in tables) announcementVersion.value += 1
    if (Table.CALENDAR in tables) calendarVersion.value += 1
    if (Table.FAVORITE in tables) favoriteVersion.value += 1
    if (Table.DRIVE in tables) driveVersion.value += 1
    if (Table.REACTION in tables) reactionVersion.value += 1
    if (Table.GAP in tables) gapVersion.value += 1
  }

  private fun <T> guarded(flow: Flow<T>): Flow<T> {
    // Errors end the stream quietly; cancellation still propagates.
    val safe = flow.catch { e -> if (e is CancellationException) throw e }
    return observeOn?.let { safe.flowOn(it) } ?: safe
  }

  // Tops up with a second query when the first returns fewer than [limit] rows.
  private suspend fun latestRows(cid: Long, limit: Int) = messageDao.latest(cid, limit).let { newest ->
    val older = if (newest.size >= limit) emptyList() else messageDao.latestBackfill(cid, limit - newest.size)
    older.asReversed() + newest.asReversed()
  }

  suspend fun <T> atomicWrite(table: Table, ids: Set<Long>?, block: suspend () -> T): T =
    transaction { write(table, ids, block) }

  /**
   * Runs [block] in one database transaction and publishes the collected writes
   * afterwards. Nested calls join the enclosing transaction.
   */
  suspend fun <T> transaction(block: suspend () -> T): T {
    // A nested call runs block directly, so its writes land on the outer Tx and are published with
    // it.
    if (coroutineContext[Tx] != null) return block()
    val tx = Tx()
    // Set once block returns inside withTransaction, so a cancellation arriving after that point
    // still publishes the collected writes.
    var committed = false
    val result = try {
      room.withTransaction {
        withContext(tx) { block() }.also { committed = true }
      }
    } catch (e: CancellationException) {
      if (committed) publish(tx.dirty, tx.msgCids, tx.orgIds)
      throw e
    }
    // Publishing happens only after withTransaction returns, so observers never see a version bump
    // for rows that are not yet committed.
    publish(tx.dirty, tx.msgCids, tx.orgIds)
    return result
  }

  /**
   * Runs one write to [table]. Inside a transaction the write is recorded on its
   * [Tx]; otherwise it is published right away. [ids] null means the whole table.
   */
  suspend fun <T> write(
    table: Table,
    ids: Set<Long>? = null,
    block: suspend () -> T,
  ): T {
    val tx = coroutineContext[Tx]
    if (tx != null) {
      tx.dirty += table
      when (table) {
        // Once set to null, msgCids stays null for the rest of the transaction, because the ?.
        // skips further adds. A single whole-table write therefore widens the publish to all
        // conversations.
        Table.MESSAGE -> if (ids == null) tx.msgCids = null else tx.msgCids?.addAll(ids)
        Table.ORG -> if (ids == null) tx.orgIds = null else tx.orgIds?.addAll(ids)
        else -> Unit
      }
      return block()
    }
    // Only message ids go to msgCids. For any other table, ids is passed as orgIds, which publish
    // reads only for ORG.
    val (mi, oi) = if (table == Table.MESSAGE) ids to null else null to ids
    val result = try {
      block()
    } catch (e: CancellationException) {
      // Cancellation still publishes, since block may already have written. Other exceptions
      // propagate with no publish.
      publish(setOf(table), mi, oi)
      throw e
    }
    publish(setOf(table), mi, oi)
    return result
  }

  fun close() {
    val cb = room.closeBarrier
    synchronized(cb) {
      // Only the first caller passes this check. Later calls return at once.
      if (!cb.closed.compareAndSet(false, true)) return
    }
    // Wait for in-flight writes to finish.
    while (cb.pending.get() != 0) {
    }
    // Runs only after the pending count has reached zero.
    cb.onClose()
  }
}
