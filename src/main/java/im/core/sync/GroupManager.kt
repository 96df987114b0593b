/*
 * Runs group operations against the server and keeps the local database in step with it. Creation
 * retries transient errors, member loading serves the cache while it is fresh, and background
 * refreshes are merged per group through the refreshing and refreshAgain sets guarded by lock.
 * Notifications, and SyncEngine signals hooked up at construction, feed refreshSoon or write
 * member rows directly. CancellationException is always rethrown, so cancellation never becomes a
 * failed result.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.GroupMember
import im.core.model.ImLog
import im.core.network.Clock
import im.core.protocol.GroupMemberUpdatedPayload
import im.core.protocol.GroupMembersPayload
import im.core.protocol.GroupUpdatedPayload
import im.core.protocol.Notify
import im.core.protocol.ServerConversation
import im.core.protocol.ServerGroup
import im.core.protocol.ServerGroupMember
import im.core.protocol.decodeJson
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import im.data.room.RoomImDatabase.Table
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Group operations: creation with retries, member loading backed by the local cache,
 * and handling of group notifications.
 */
class GroupManager(
    internal val db: RoomImDatabase,
    internal val api: AppApi,
    internal val sync: SyncEngine,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
    val createRetryDelaysMs: List<Long> = listOf(1000L, 2000L)
) {
    private val tag = "GroupManager"
    private val lock = Any()
    /**
     * Ids whose refresh coroutine is running; a second launch for the same id returns early
     * instead of fetching in parallel.
     */
    private val refreshing = HashSet<Long>()
    /**
     * Ids requested again during their refresh; being a set, any number of such requests collapse
     * into one extra pass.
     */
    private val refreshAgain = HashSet<Long>()

    init {
        // Assigning the callback replaces any earlier handler; sync signals refresh the group
        // without members.
        sync.onGroupSignals = { groupId -> refreshSoon(groupId, false) }
    }

    /**
     * API errors keep their exception, any other exception is logged and becomes Failed(-1), and
     * cancellation propagates.
     */
    suspend fun <T> call(block: suspend () -> T): GroupResult<T> = try {
        GroupResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        GroupResult.Failed(e)
    } catch (e: Exception) {
        ImLog.w(tag, "group call failed", e)
        GroupResult.Failed(-1)
    }

    suspend fun create(name: String, memberUserIds: List<Long>): GroupResult<Long> {
        // Created once before the loop so every retry sends the same identifier.
        val clientMsgId = UUID.randomUUID().toString()
        var lastErr: Exception? = null
        // One try plus one retry per delay: with the defaults, three attempts, waiting 1000 ms
        // after the first failure and 2000 ms after the second, while the third failure leaves the
        // loop without waiting.
        repeat(createRetryDelaysMs.size + 1) { attempt ->
            try {
                val created = api.create(name, memberUserIds, clientMsgId)
                db.upsertServerGroups(listOf(created.group.toModel()))
                sync.applyRemoteConversation(created.conversation)
                // The returned id is the conversation's cid, not the group id.
                return GroupResult.Success(created.conversation.cid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // An ApiException ends creation at once; only other exceptions are retried.
                return GroupResult.Failed(e)
            } catch (e: Exception) {
                lastErr = e
                if (attempt < createRetryDelaysMs.size) delay(createRetryDelaysMs[attempt])
            }
        }
        ImLog.w(tag, "create group failed", lastErr)
        return GroupResult.Failed(-1)
    }

    suspend fun loadMembers(groupId: Long, maxAgeMs: Long): GroupResult<List<GroupMember>> {
        val g = db.groups.get(groupId)
        // The cache is used only if members were synced before and are no older than maxAgeMs;
        // synced at 10000, now 40000 and maxAgeMs 30000 gives 30000 <= 30000, so no network call.
        if (g != null && g.membersSyncedAt > 0 && clock.now() - g.membersSyncedAt <= maxAgeMs) {
            return GroupResult.Success(db.groups.members(groupId))
        }
        try {
            @Suppress("UNCHECKED_CAST")
            val remote = api.members(groupId) as List<ServerGroupMember>
            val members = remote.map {
                GroupMember(
                    role = it.role,
                    groupId = groupId,
                    userId = it.userId,
                    joinedAt = it.joinedAt,
                    mutedUntil = it.mutedUntil,
                    nickname = it.nickname
                )
            }
            // The timestamp written here is what the freshness check above reads next time.
            db.groups.replaceMembers(groupId, members, clock.now())
            return GroupResult.Success(db.groups.members(groupId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Server errors fail without consulting the cache.
            return GroupResult.Failed(e)
        } catch (e: Exception) {
            // Fall back to whatever is cached locally.
            val cached = db.groups.members(groupId)
            return if (cached.isNotEmpty()) GroupResult.Success(cached) else GroupResult.Failed(-1)
        }
    }

    /**
     * Returns at once. While a refresh of this group runs, further calls only mark it in
     * refreshAgain, and one more pass is launched when it ends, reusing the finishing call's
     * withMembers.
     */
    fun refreshSoon(groupId: Long, withMembers: Boolean) {
        scope.launch {
            // A request for a group that is already refreshing schedules one more pass afterwards.
            synchronized(lock) {
                if (!refreshing.add(groupId)) {
                    refreshAgain.add(groupId)
                    return@launch
                }
            }
            try {
                try {
                    val detail = api.groupInfo(groupId)
                    db.write(Table.GROUP) {
                        db.upsertServerGroups(listOf(detail.group.toModel()))
                        sync.applyRemoteConversation(detail.conversation)
                    }
                    if (withMembers) loadMembers(groupId, 0L)
                } catch (e: ApiException) {
                    ImLog.w(tag, "群信息刷新失败 groupId=$groupId code=${e.code}")
                } catch (e: Exception) {
                    ImLog.w(tag, "群信息刷新失败", e)
                }
            } finally {
                // Both sets are cleared in one lock hold, so a later request starts a new refresh
                // rather than being left in refreshAgain.
                val again = synchronized(lock) {
                    refreshAgain.remove(groupId).also { refreshing.remove(groupId) }
                }
                if (again) refreshSoon(groupId, withMembers)
            }
        }
    }

    /**
     * Payloads that fail to decode are dropped silently; unknown events are ignored.
     */
    suspend fun onNotify(n: Notify) {
        when (n.event) {
            "group.updated" -> {
                val p = runCatching { decodeJson(GroupUpdatedPayload.serializer(), n.payload) }.getOrNull() ?: return
                val ok = db.transaction { applyUpdatedGroup(n) }
                // When applyUpdatedGroup reports false, the group is fetched again from the server
                // without members.
                if (!ok) refreshSoon(p.groupId, false)
            }
            "group.member_added", "group.member_removed" -> {
                val p = runCatching { decodeJson(GroupMembersPayload.serializer(), n.payload) }.getOrNull() ?: return
                // Non-positive ids are skipped; otherwise the group is refreshed with members.
                if (p.groupId > 0) refreshSoon(p.groupId, true)
            }
            "group.dissolved" -> {
                val p = runCatching { decodeJson(GroupMembersPayload.serializer(), n.payload) }.getOrNull() ?: return
                if (p.groupId > 0) refreshSoon(p.groupId, true)
            }
            "group.member_updated" -> {
                val p = runCatching { decodeJson(GroupMemberUpdatedPayload.serializer(), n.payload) }.getOrNull() ?: return
                if (p.groupId <= 0 || p.userId <= 0) return
                // A positive role upserts the member with joinedAt 0; zero or below marks the user
                // as left, keeping the given nickname.
                if (p.role > 0) {
                    db.groups.upsertMember(GroupMember(role = p.role, groupId = p.groupId, userId = p.userId, joinedAt = 0L, mutedUntil = p.mutedUntil, nickname = p.nickname))
                } else {
                    db.groups.markMemberLeft(p.groupId, p.userId, p.nickname)
                }
            }
        }
    }

    /**
     * Stores the group and the conversation a group.updated notice carries; false when it carries
     * no group, so the caller fetches it.
     */
    private suspend fun applyUpdatedGroup(n: Notify): Boolean {
        val obj = n.payload as? JsonObject ?: return false
        val group = obj["group"]?.let { decodeJson(ServerGroup.serializer(), it) } ?: return false
        db.upsertServerGroups(listOf(group.toModel()))
        obj["conversation"]?.let { sync.applyServerConversation(decodeJson(ServerConversation.serializer(), it)) }
        return true
    }
}
