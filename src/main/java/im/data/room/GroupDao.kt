/*
 * Data access to `group_info` and `group_member`.
 */
package im.data.room

interface GroupDao {
    suspend fun all(): List<GroupInfoEntity>

    suspend fun byId(groupId: Long): GroupInfoEntity?

    suspend fun upsert(rows: List<GroupInfoEntity>)

    /**
     * Takes all group ids at once instead of one call per group; group_info rows also carry a
     * members_synced_at column, which EntityRows.groupInfo reads.
     */
    suspend fun loadMembersSyncedAt(groupIds: List<Long>): List<GroupSyncedAt>

    suspend fun setMembersSyncedAt(groupId: Long, at: Long)

    suspend fun members(groupId: Long): List<GroupMemberEntity>

    suspend fun upsertMembers(rows: List<GroupMemberEntity>)

    suspend fun clearMembers(groupId: Long)

    /**
     * Unlike updateMemberNickname, sets role and mute end together with the nickname.
     */
    suspend fun updateMember(groupId: Long, userId: Long, nickname: String, role: Int, mutedUntil: Long): Int

    suspend fun updateMemberNickname(groupId: Long, userId: Long, nickname: String): Int
}
