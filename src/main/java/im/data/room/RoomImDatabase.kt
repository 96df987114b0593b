/*
 * Wraps a Room database and tracks per-table version counters that move each time a write to that
 * table is published. Writes go through write, atomicWrite or transaction. Inside a transaction,
 * the touched tables and ids are collected on a Tx coroutine-context element and published once
 * when the transaction finishes. Outside a transaction, each write is published right after its
 * block finishes. The DAOs are taken from room once, at construction.
 */
package im.data.room

import android.content.Context
import androidx.annotation.GuardedBy
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import im.core.model.ImLog
import im.core.sync.countUnsent
import im.core.sync.markerOf
import kotlinx.coroutines.Dispatchers
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.DriveTransfer
import im.core.model.Favorite
import im.core.model.Friend
import im.core.model.MessageGap
import im.core.model.MessageReactions
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.sync.LateTargets
import im.core.sync.SendChain
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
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
  /*
   * Names the tables that a transaction can mark as dirty.
   */
  enum class Table {
    MESSAGE,
    CONVERSATION,
    ORG,
    GROUP,
    APP,
    FRIEND,
    ANNOUNCEMENT,
    CALENDAR,
    FAVORITE,
    REACTION,
    GAP,
    DRIVE,
    KV,
  }

  /*
   * Coroutine context element that records one transaction's touched tables, message ids and org
   * ids, each in insertion order.
   */
  class Tx : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<Tx>

    val dirty = LinkedHashSet<Table>()
    // null once a write names the whole table.
    var msgCids: LinkedHashSet<Long>? = LinkedHashSet<Long>()
    var orgIds: LinkedHashSet<Long>? = LinkedHashSet<Long>()
  }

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

    @JvmStatic
    fun open(
        application: Context,
        serverHash: String,
        userId: Long,
        cipher: LocalDbKey.Cipher,
        onGuard: (String) -> Unit,
        plaintext: Boolean,
    ): RoomImDatabase {
        // The plaintext flag decides which passphrase CipherGuardFactory receives;
        // openOrRebuild passes true only when a plaintext file could not be encrypted.
        val passphrase = if (plaintext) ByteArray(0) else cipher.literal
        val factory = CipherGuardFactory(passphrase, onGuard)
        // The file name comes from fileName, so open and openOrRebuild always address the same
        // file for a given user and server; every known migration is registered, and
        // write-ahead logging is requested.
        val database = Room.databaseBuilder(
            application.applicationContext,
            ImRoomDatabase::class.java,
            fileName(userId, serverHash),
        )
            .openHelperFactory(factory)
            .addMigrations(*ImRoomDatabase.ALL_MIGRATIONS)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()
        // Wraps the Room database together with Dispatchers.Default.
        return RoomImDatabase(database, Dispatchers.Default)
    }

    /**
     * Opens the local database, first moving a copy flagged corrupt aside (restoring the
     * backup when it checks out) and encrypting a plaintext file in place when possible.
     */
    @JvmStatic
    fun openOrRebuild(
        application: Context,
        serverHash: String,
        userId: Long,
        cipher: LocalDbKey.Cipher,
        onGuard: (String) -> Unit = {},
    ): RoomImDatabase.Companion.Opened {
        // Time is read once, so every file renamed aside in this call shares one stamp.
        val now = System.currentTimeMillis()
        val databasePath = application.getDatabasePath(fileName(userId, serverHash))
        // Clears temporary files an interrupted earlier run may have left, using the same
        // suffixes created below, so the copy, rename and encrypt steps always start from an
        // empty target.
        for (suffix in listOf(".enc.tmp", ".bak.tmp", ".restore.tmp")) {
            LocalDbCipher.deleteWithSidecars(File(databasePath.path + suffix))
        }
        // A database file and its marker existing together means the file was flagged corrupt;
        // only that pair triggers recovery.
        val marker = markerOf(databasePath)
        val rebuilt: RoomImDatabase.Companion.Rebuilt?
        if (databasePath.exists() && marker.exists()) {
            ImLog.sink.log('W', "LocalDb", "local db flagged corrupt, recovering: ${databasePath.name}", null)
            // Unsent messages are counted before the file is moved aside, so Rebuilt can
            // report how many were left behind in the corrupt copy.
            val unsent = countUnsent(databasePath, cipher)
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
            // Old copies are listed before this run's rename, so the copy about to be made is
            // not in the list; after the deletes below only the newest corrupt copy remains.
            val oldCopies = databasePath.parentFile?.listFiles()?.filter {
                it.name.startsWith(databasePath.name + ".corrupt-") ||
                    it.name.startsWith(databasePath.name + ".broken-")
            } ?: emptyList()

            // When the stamped name is taken, the loop tries stamp-1, stamp-2 and so on;
            // attempt starts at 1, so the second candidate ends in -1.
            var aside = File(databasePath.path + ".corrupt-" + stamp)
            var attempt = 1
            while (aside.exists()) {
                aside = File(databasePath.path + ".corrupt-" + stamp + "-" + attempt)
                attempt++
            }
            // The main file and its -wal, -shm and -journal sidecars are moved under the same
            // aside name so they stay together; a file that cannot be moved is deleted, so the
            // original path is always free for a fresh or restored database.
            for (suffix in listOf("", "-wal", "-shm", "-journal")) {
                val file = File(databasePath.path + suffix)
                if (file.exists()) {
                    if (!file.renameTo(File(aside.path + suffix))) {
                        ImLog.sink.log('W', "LocalDb", "cannot move ${file.name} aside, deleting it", null)
                        file.delete()
                    }
                }
            }
            // The marker is removed once the files are moved, so the next open does not treat
            // the new file as corrupt.
            markerOf(databasePath).delete()
            // Failing to delete an old copy is only logged and never stops recovery.
            for (old in oldCopies) {
                if (!old.delete()) {
                    ImLog.sink.log('W', "LocalDb", "cannot delete old corrupt copy ${old.name}", null)
                }
            }

            val backup = LocalDbCipher.backupOf(databasePath)
            // The labelled run lets a successful restore return early; every other path falls
            // through to a result with a null backup time.
            val recovered = run restore@{
                // The backup is used only if it is a regular file that passes quickCheck with
                // the current cipher; a backup made under another key is skipped.
                if (backup.isFile && LocalDbCipher.quickCheck(backup, cipher)) {
                    // The backup is copied to a temporary name first and then renamed, so the
                    // live path never holds a half-written copy.
                    val restoring = File(databasePath.path + ".restore.tmp")
                    try {
                        backup.copyTo(restoring, overwrite = true)
                        if (restoring.renameTo(databasePath)) {
                            ImLog.sink.log('I', "LocalDb", "restored ${databasePath.name} from backup", null)
                            return@restore LocalDbFiles.Recovered(unsent, backup.lastModified())
                        }
                    } catch (e: Exception) {
                        ImLog.sink.log('W', "LocalDb", "restore from backup failed: ${databasePath.name}", e)
                    }
                    // After a failed copy or rename, the temporary file and anything now at
                    // the live path are deleted with their sidecars, so Room starts from an
                    // empty database.
                    LocalDbCipher.deleteWithSidecars(restoring)
                    LocalDbCipher.deleteWithSidecars(databasePath)
                } else if (backup.exists()) {
                    ImLog.sink.log('W', "LocalDb", "backup of ${databasePath.name} is unusable, starting empty", null)
                }
                LocalDbFiles.Recovered(unsent, null)
            }
            // backupAt is null when recovery started empty, and otherwise holds the backup
            // file's modification time.
            rebuilt = RoomImDatabase.Companion.Rebuilt(recovered.unsent, recovered.backupAt)
        } else {
            // A marker with no database file is stale, so it is deleted, and no rebuild is
            // reported.
            if (!databasePath.exists() && marker.exists()) {
                marker.delete()
            }
            rebuilt = null
        }

        // Only a file that isPlaintext reports as plaintext is converted; otherwise
        // keepPlaintext is false and the file opens with the cipher.
        val keepPlaintext = if (LocalDbCipher.isPlaintext(databasePath)) {
            val encrypted = run encrypt@{
                if (!LocalDbCipher.isPlaintext(databasePath)) return@encrypt false
                LocalDbCipher.ensureLoaded()
                val encryptedCopy = File(databasePath.path + ".enc.tmp")
                LocalDbCipher.deleteWithSidecars(encryptedCopy)
                try {
                    // A TRUNCATE checkpoint folds the WAL into the main file and empties it;
                    // the -wal file is deleted before the rename further down, so any content
                    // still in it would be lost.
                    SQLiteDatabase.openDatabase(
                        databasePath.path, ByteArray(0), null, 0,
                        DatabaseErrorHandler { _, _ -> }, null,
                    ).use { plain ->
                        plain.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", arrayOf<String>()).use { it.moveToFirst() }
                    }
                    val wal = File(databasePath.path + "-wal")
                    // If the WAL is still non-empty after the checkpoint, conversion is
                    // abandoned and the file stays plaintext.
                    if (wal.exists() && wal.length() > 0L) {
                        ImLog.sink.log(
                            'W', "LocalDbCipher",
                            "plaintext wal not empty after checkpoint, keep plaintext: ${databasePath.name}", null,
                        )
                        return@encrypt false
                    }

                    // Export the plaintext file into an encrypted copy via an attached database.
                    val (userVersion, tableCount) = SQLiteDatabase.openOrCreateDatabase(
                        encryptedCopy.path, cipher.literal, null,
                        DatabaseErrorHandler { _, _ -> }, null,
                    ).use { db ->
                        db.rawExecSQL("ATTACH DATABASE ? AS plain KEY ''", databasePath.path)
                        // user_version and the schema row count of the plaintext file are
                        // recorded so the encrypted copy can be compared against them after
                        // export.
                        val version = db.rawQuery("PRAGMA plain.user_version", arrayOf<String>()).use {
                            it.moveToFirst()
                            it.getLong(0)
                        }
                        val tables = db.rawQuery("SELECT COUNT(*) FROM plain.sqlite_master", arrayOf<String>()).use {
                            it.moveToFirst()
                            it.getLong(0)
                        }
                        // sqlcipher_export copies the schema and rows of the attached
                        // plaintext database into the encrypted main database.
                        db.rawQuery("SELECT sqlcipher_export('main', 'plain')", arrayOf<String>()).use { it.moveToFirst() }
                        // user_version is set by hand, because Room compares it with its
                        // schema version to choose migrations; a mismatch would send the copy
                        // through the wrong migration path.
                        db.rawExecSQL("PRAGMA main.user_version = $version")
                        db.rawExecSQL("DETACH DATABASE plain")
                        version to tables
                    }

                    // The copy is reopened with the cipher and accepted only if its first
                    // string result is "ok" and both its user_version and its sqlite_master
                    // row count equal the recorded values.
                    val verified = LocalDbCipher.openRaw(encryptedCopy, cipher, true).use { raw ->
                        raw.firstString() == "ok" &&
                            raw.firstLong("PRAGMA user_version") == userVersion &&
                            raw.firstLong("SELECT COUNT(*) FROM sqlite_master") == tableCount
                    }
                    // The copy must also no longer read as plaintext before it may replace the
                    // original.
                    if (verified && !LocalDbCipher.isPlaintext(encryptedCopy)) {
                        // The plaintext file's sidecars are deleted before the rename so they
                        // cannot be paired with the encrypted file that takes its place.
                        for (suffix in listOf("-wal", "-shm", "-journal")) {
                            File(databasePath.path + suffix).delete()
                        }
                        File(encryptedCopy.path + "-journal").delete()
                        // If the rename fails, the original plaintext file is still in place,
                        // so the copy is discarded and the database opens as plaintext.
                        if (!encryptedCopy.renameTo(databasePath)) {
                            ImLog.sink.log(
                                'W', "LocalDbCipher",
                                "cannot rename encrypted copy, keep plaintext: ${databasePath.name}", null,
                            )
                            LocalDbCipher.deleteWithSidecars(encryptedCopy)
                            return@encrypt false
                        }
                        ImLog.sink.log(
                            'I', "LocalDbCipher",
                            "plaintext db encrypted: ${databasePath.name} (user_version $userVersion)", null,
                        )
                        return@encrypt true
                    }
                    ImLog.sink.log(
                        'W', "LocalDbCipher",
                        "encrypted copy does not verify, keep plaintext: ${databasePath.name}", null,
                    )
                    // A copy that fails verification is discarded, and the plaintext original
                    // is kept untouched.
                    LocalDbCipher.deleteWithSidecars(encryptedCopy)
                    false
                } catch (e: Exception) {
                    ImLog.sink.log(
                        'W', "LocalDbCipher",
                        "encrypt plaintext db failed, keep plaintext: ${databasePath.name}", e,
                    )
                    // Any exception during conversion also leaves the original in place and
                    // removes the partial copy.
                    LocalDbCipher.deleteWithSidecars(encryptedCopy)
                    false
                }
            }
            // keepPlaintext is the inverse of a successful encryption; it is true only when a
            // plaintext file was found and could not be converted.
            !encrypted
        } else {
            false
        }

        // Opens through the same builder as open, so the passphrase choice rests only on
        // keepPlaintext.
        val database = open(application, serverHash, userId, cipher, onGuard, keepPlaintext)
        // Returns the database, the recovery report (null when nothing was rebuilt) and
        // whether the file is still plaintext.
        return RoomImDatabase.Companion.Opened(database, rebuilt, keepPlaintext)
    }

    @JvmStatic
    fun fileName(userId: Long, serverHash: String): String {
        // userId 42 and serverHash "ab12" give "im_ab12_42.db"; corrupt copies, backups and
        // temporary files are named by appending to this name.
        return "im_${serverHash}_$userId.db"
    }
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

  internal val appVersion = MutableStateFlow(0L)
  internal val friendVersion = MutableStateFlow(0L)
  internal val announcementVersion = MutableStateFlow(0L)
  internal val calendarVersion = MutableStateFlow(0L)
  internal val favoriteVersion = MutableStateFlow(0L)
  internal val driveVersion = MutableStateFlow(0L)
  internal val reactionVersion = MutableStateFlow(0L)
  internal val gapVersion = MutableStateFlow(0L)

  internal val messageDao = room.messages()
  internal val convDao = room.conversations()
  internal val orgDao = room.org()
  internal val groupDao = room.groups()
  internal val kvDao = room.kv()
  internal val appDao = room.apps()
  internal val friendDao = room.friends()
  internal val announcementDao = room.announcements()
  internal val calendarDao = room.calendar()
  internal val favoriteDao = room.favorites()
  internal val driveDao = room.driveTransfers()
  internal val reactionDao = room.reactions()
  internal val gapDao = room.gaps()

  val messages = GroupQueries(this)
  val conversations = ConversationRepository(this)

  val org = SendChain(this, 8)
  val groups = GroupQueries(this)
  val apps = LateTargets<WorkbenchApp>(this, 2)
  val friends = LateTargets<Friend>(this, 6)
  val announcements = LateTargets<Announcement>(this, 1)
  val calendar = LateTargets<CalendarEvent>(this, 3)
  val driveTransfers = LateTargets<DriveTransfer>(this, 4)
  val favorites = LateTargets<Favorite>(this, 5)
  val reactions = LateTargets<MessageReactions>(this, 9)
  val gaps = LateTargets<MessageGap>(this, 7)
  val kv = LateTargets<String>(this, 8)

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

  internal fun <T> guarded(flow: Flow<T>): Flow<T> {
    // Errors end the stream quietly; cancellation still propagates.
    val safe = flow.catch { e -> if (e is CancellationException) throw e }
    return observeOn?.let { safe.flowOn(it) } ?: safe
  }

  // Tops up with a second query when the first returns fewer than [limit] rows.
  internal suspend fun latestRows(cid: Long, limit: Int) = messageDao.latest(cid, limit).let { newest ->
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

  // Room's close runs its close barrier: only the first caller closes, after the in-flight
  // writes have finished.
  fun close() {
    room.close()
  }

  /*
   * Caches a loaded value per version and reloads under a mutex only when a caller asks for a newer
   * version. The users cache keeps a map of user models and uses the org log of changed ids to
   * refresh only those rows. When the log cannot account for every version in between, it reloads
   * all users instead.
   */
  class PerVersion<T>(
      private val load: suspend () -> T,
  ) {
      private val mutex = Mutex()
      private var value: T? = null
      /**
       * -1 marks nothing loaded yet, so any request for version 0 or higher triggers the first load.
       */
      private var version = -1L

      // Reloads only when asked for a newer version than the cached one.
      suspend fun get(version: Long): T = mutex.withLock {
          if (version <= this.version) {
              @Suppress("UNCHECKED_CAST")
              value as T
          } else {
              // If load throws, value and version stay as they were, so the next call tries again.
              val loaded = load()
              value = loaded
              this.version = version
              loaded
          }
      }
  }

  class UsersCache(
      private val database: RoomImDatabase,
  ) {
      private val mutex = Mutex()
      private var map: Map<Long, User>? = null
      private var version = -1L

      suspend fun get(syncVersion: Long): Map<Long, User> {
          return mutex.withLock {
              val currentMap = map
              if (currentMap != null && syncVersion <= version) {
                  return@withLock currentMap
              }

              // Collect the ids changed since the cached version; null when the log has gaps
              val changedIds = synchronized(database.orgLog) {
                  val changed = database.orgLog.subMap(version, false, syncVersion, true)
                  // The incremental path needs one non-null log entry for each version after the
                  // cached one. For example, cached 5 and requested 8 needs entries 6, 7 and 8, so 3
                  // entries must equal 8 - 5.
                  val ids = if (currentMap != null && version >= 0L &&
                      changed.size.toLong() == syncVersion - version &&
                      changed.values.all { it != null }
                  ) {
                      HashSet<Long>().apply { changed.values.forEach { addAll(it!!) } }
                  } else {
                      null
                  }
                  // Log entries up to syncVersion are dropped on both paths.
                  database.orgLog.headMap(syncVersion, true).clear()
                  ids
              }

              val merged: Map<Long, User> = if (changedIds == null) {
                  database.orgDao.allUsers().associate { it.userId to it.toModel() }
              } else {
                  // Changed ids are removed first and re-added from the rows the query returns, so
                  // ids with no row leave the map.
                  val updated = HashMap(currentMap!!)
                  for (id in changedIds) updated.remove(id)
                  val fresh = ArrayList<UserEntity>()
                  // Query in chunks to stay below SQLite's bind parameter limit
                  for (chunk in changedIds.chunked(900)) {
                      fresh.addAll(database.orgDao.users(chunk))
                  }
                  for (entity in fresh) {
                      updated[entity.userId] = entity.toModel()
                  }
                  updated
              }

              map = merged
              version = syncVersion

              merged
          }
      }
  }
}
