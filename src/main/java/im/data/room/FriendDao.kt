/*
 * Data access to `friend`, `friend_request` and `tenant_link`.
 */
package im.data.room

/**
 * The three tables each get their own list, upsert and clear method; no method here takes rows of
 * two tables, so refreshing all three takes separate calls.
 */
interface FriendDao {
    suspend fun allFriends(): List<FriendEntity>

    suspend fun allRequests(): List<FriendRequestEntity>

    suspend fun allTenantLinks(): List<TenantLinkEntity>

    suspend fun upsertFriends(rows: List<FriendEntity>)

    suspend fun upsertFriendRequests(rows: List<FriendRequestEntity>)

    suspend fun upsertTenantLinks(rows: List<TenantLinkEntity>)

    suspend fun clearFriends()

    suspend fun clearFriendRequests()

    suspend fun clearTenantLinks()
}
