/*
 * One class serving several roles, each keeping its state in the four untyped fields:
 * - the org store of an account: db is the RoomImDatabase, api the users/org AppApi, refreshLock
 *   a Mutex that lets one snapshot pull run at a time, and requested the set of user ids already
 *   asked for;
 * - a floating call or meeting window: db is the Context, api the call or meeting manager,
 *   refreshLock the overlay and requested its scope.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.Department
import im.core.model.User
import im.data.network.AppApi
import im.data.network.Items
import im.data.network.OrgSnapshotDto
import im.data.network.UserDto
import im.data.room.RoomImDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@Suppress("UNCHECKED_CAST")
class OrgRepository {
    @JvmField var db: Any? = null
    @JvmField var api: Any? = null
    @JvmField var refreshLock: Any? = null
    @JvmField var requested: Any? = null

    /** Pulls the org snapshot even when it is older than the stored one. */
    suspend fun refresh() = pull(true)

    /** Pulls the org snapshot, keeping the stored org when the server's is older. */
    suspend fun revalidate() = pull(false)

    private suspend fun pull(acceptOlder: Boolean): Boolean = (refreshLock as Mutex).withLock {
        val dto = (api as AppApi).http.get("/org/snapshot", OrgSnapshotDto.serializer(), emptyMap())
        pullSnapshotApplied(this, acceptOlder, OrgSnapshot.of(dto))
    }

    /** Fetches the users of [ids] this device does not know yet; each id is asked for once. */
    suspend fun ensure(ids: Collection<Long>) {
        val asked = requested as HashSet<Long>
        val known = (db as RoomImDatabase).org.userIds(ids)
        val missing = synchronized(asked) { ids.filter { it > 0 && it !in known && asked.add(it) }.distinct() }
        if (missing.isEmpty()) return
        try {
            for (chunk in missing.chunked(200)) {
                val body = buildJsonObject { put("user_ids", JsonArray(chunk.map { JsonPrimitive(it) })) }
                val users = (api as AppApi).http.post("/users/batch", body, Items.serializer(UserDto.serializer()), true).items
                (db as RoomImDatabase).org.upsertUsers(users.map { it.toModel() })
            }
        } catch (e: Exception) {
            // Ids that could not be fetched may be asked for again.
            synchronized(asked) { asked.removeAll(missing.toSet()) }
            throw e
        }
    }

    /** Whether user [userId] exists: known here, or found on the server (and then stored). */
    suspend fun lookup(userId: Long): Boolean {
        if ((db as RoomImDatabase).org.user(userId) != null) return true
        return try {
            val user = (api as AppApi).http.get("/users/$userId", UserDto.serializer(), emptyMap())
            (db as RoomImDatabase).org.upsertUsers(listOf(user.toModel()))
            true
        } catch (e: ApiException) {
            false
        }
    }

    /** Stores [user] as the server last returned it, e.g. this account's own profile. */
    suspend fun upsertSelf(user: User) {
        (db as RoomImDatabase).org.upsertUsers(listOf(user))
    }
}

/** A whole org as the server sends it: departments, users and each user's departments. */
class OrgSnapshot(
    val version: Long,
    val departments: List<Department>,
    val users: List<User>,
    val memberships: Map<Long, List<Long>>,
) {
    companion object {
        fun of(dto: OrgSnapshotDto) = OrgSnapshot(
            dto.version,
            dto.departments.map { Department(it.deptId, it.parentId, it.name, it.path, it.sort, it.userCount) },
            dto.users.map { it.toModel() },
            dto.users.associate { it.userId to it.deptIds },
        )
    }
}
