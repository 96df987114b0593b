/*
 * Implements Function1 over an SQLiteConnection so that one batch upsert can be passed around as a
 * value and run on whatever connection it is later invoked with.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection

// Upserts the given list with the adapter picked by classId.
@Suppress("unused")
class FriendDaoUpsertLambda(
    private val impl: FriendDao_Impl,
    private val list: java.util.ArrayList<*>,
    private val classId: Int,
) : Function1<SQLiteConnection, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection) {
        // classId 0 selects friend requests, 1 selects tenant links, and any other value selects
        // friends; the casts are unchecked.
        when (classId) {
            0 -> impl.__upsertAdapterOfFriendRequestEntity.upsert(connection, list as java.util.ArrayList<FriendRequestEntity>)
            1 -> impl.__upsertAdapterOfTenantLinkEntity.upsert(connection, list as java.util.ArrayList<TenantLinkEntity>)
            else -> impl.__upsertAdapterOfFriendEntity.upsert(connection, list as java.util.ArrayList<FriendEntity>)
        }
    }
}
