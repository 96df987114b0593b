/*
 * One class serving several small roles, picked by the constructor and classId, each keeping its
 * state in the two untyped fields scope and tails:
 * - the per-account send chain (no database): scope is the CoroutineScope and tails maps a cid to
 *   the last queued send, so sends of one conversation run one after another;
 * - the org store (classId 8): tails is the database and scope the users cache;
 * - the expired-file marks (classId 4): tails is the database and scope the set of file keys
 *   the server reported expired;
 * - the multipart upload (classId 1, built from the database alone): uploads a file in parts.
 */
package im.core.sync

import im.core.model.Department
import im.core.model.Message
import im.core.model.User
import im.data.network.FileApiImpl
import im.data.network.OkHttpObjectStorage
import im.data.room.DepartmentEntity
import im.data.room.ObserveUsersFlow
import im.data.room.RoomImDatabase
import im.data.room.UserDepartmentEntity
import im.data.room.UserEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNCHECKED_CAST")
class SendChain(private val classId: Int = 0) {
    @JvmField
    var scope: Any? = null

    @JvmField
    var tails: Any? = null

    constructor(db: RoomImDatabase) : this(1) {
        tails = db
    }

    constructor(db: RoomImDatabase, classId: Int) : this(classId) {
        tails = db
        scope = if (classId == 8) RoomImDatabase.UsersCache(db) else HashSet<String>()
    }

    private val db: RoomImDatabase get() = tails as RoomImDatabase

    // ---- send chain ----

    /**
     * Queues [block] behind the previous send of [cid]; [first] runs at once, before the wait.
     */
    fun launch(cid: Long, first: (suspend () -> Unit)?, block: suspend () -> Unit): Job {
        val map = tails as ConcurrentHashMap<Long, Any>
        synchronized(map) {
            val prev = map[cid] as Deferred<*>?
            val job = (scope as CoroutineScope).async { sendChainLaunchJob(first, prev, block) }
            map[cid] = job
            job.invokeOnCompletion { map.remove(cid, job) }
            return job
        }
    }

    /** Runs [block] behind the previous send of [cid] and returns its result. */
    suspend fun <T> run(cid: Long, block: suspend () -> T): T {
        val map = tails as ConcurrentHashMap<Long, Any>
        val job = synchronized(map) {
            val prev = map[cid] as Deferred<*>?
            val next = (scope as CoroutineScope).async { sendChainRunJob(prev, block) }
            map[cid] = next
            next.invokeOnCompletion { map.remove(cid, next) }
            next
        }
        return job.await() as T
    }

    // ---- multipart upload ----

    /**
     * Uploads [file] to object storage, in parts when the server hands out a multipart upload,
     * and returns its file URL; [report] gets the share of bytes sent so far.
     */
    suspend fun upload(
        files: FileApiImpl,
        storage: OkHttpObjectStorage,
        kind: String,
        file: File,
        name: String,
        mime: String,
        report: (Float) -> Unit,
    ): String {
        val size = file.length()
        val token = files.uploadToken(kind, name, size, mime)
        val multipart = token.multipart
        if (multipart == null) {
            storage.put(token, file) { sent -> report(sent.toFloat() / size) }
            files.complete(token.objectKey)
            return token.fileUrl
        }
        val etags = ArrayList<String>()
        for (part in 1..multipart.partCount) {
            val offset = (part - 1) * multipart.partSize
            val url = files.uploadParts(token.objectKey, multipart.uploadId, listOf(part)).parts.first()
            etags += storage.putPart(url, file, offset, minOf(multipart.partSize, size - offset),
                MultipartUploadsLambda(0, offset) { sent -> report(sent.toFloat() / size) })
        }
        files.completeMultipart(token.objectKey, multipart.uploadId, etags)
        return token.fileUrl
    }

    // ---- org store ----

    suspend fun users(ids: Collection<Long>): Map<Long, User> =
        ids.distinct().chunked(900).flatMap { db.orgDao.users(it) }.associate { it.userId to it.toModel() }

    suspend fun user(id: Long): User? = db.orgDao.user(id)?.toModel()

    /** Those of [ids] that have a user row. */
    suspend fun userIds(ids: Collection<Long>): Set<Long> =
        ids.distinct().chunked(900).flatMap { db.orgDao.userIds(it) }.toSet()

    suspend fun departments(): List<Department> =
        db.orgDao.departments().map { Department(it.deptId, it.parentId, it.name, it.path, it.sort, it.userCount) }

    /** Each user's department ids. */
    suspend fun memberships(): Map<Long, List<Long>> =
        db.orgDao.memberships().groupBy({ it.userId }, { it.deptId })

    suspend fun members(deptId: Long): List<User> = db.orgDao.members(deptId).map { it.toModel() }

    fun observeUsers(): Flow<Map<Long, User>> =
        db.guarded(ObserveUsersFlow(db.orgVersion, this, 0).distinctUntilChanged()) as Flow<Map<Long, User>>

    fun observeDepartments(): Flow<List<Department>> =
        db.guarded(ObserveUsersFlow(db.orgVersion, this, 1).distinctUntilChanged()) as Flow<List<Department>>

    suspend fun upsertUsers(users: List<User>) =
        db.atomicWrite(RoomImDatabase.Table.ORG, users.mapTo(HashSet()) { it.userId }) {
            db.orgDao.upsertUsers(users.map(UserEntity.Companion::fromModel))
        }

    /** Replaces the whole org with a snapshot. */
    suspend fun replaceAll(departments: List<Department>, users: List<User>, memberships: Map<Long, List<Long>>) =
        db.atomicWrite(RoomImDatabase.Table.ORG, null) {
            db.orgDao.replaceAll(
                departments.map { DepartmentEntity(it.deptId, it.parentId, it.name, it.path, it.sort, it.userCount) },
                users.map(UserEntity.Companion::fromModel),
                memberships.flatMap { (uid, depts) -> depts.map { UserDepartmentEntity(uid, it) } },
            )
        }

    // ---- expired files ----

    /** Whether the server reported the file [key] expired. */
    fun isKnown(key: String): Boolean {
        val known = scope as HashSet<String>
        return synchronized(known) { key in known }
    }

    /** Whether the file of [m] was reported expired (flag bit 4, or its URL is known expired). */
    fun isExpired(m: Message): Boolean = (m.localFlags and 4) != 0 || isKnown(SendQueue.urlOf(m))

    /** Remembers [keys] as expired and flags the messages that carry them. */
    suspend fun mark(keys: Set<String>) {
        val known = scope as HashSet<String>
        synchronized(known) { known.addAll(keys) }
        for (key in keys) {
            db.atomicWrite(RoomImDatabase.Table.MESSAGE, null) { SyncRespBlock().countMatches(key, db) }
        }
    }
}
