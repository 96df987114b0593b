/*
 * Holds Room upsert adapters for three tables, friend, link and friendreq, each built in init from
 * an INSERT and an UPDATE over the same columns. Room's EntityUpsertAdapter runs the insert first
 * and falls back to the update when the insert hits a uniqueness conflict, so a row is either
 * created or overwritten in place. The adapters are public fields, and FriendDaoUpsertLambda
 * reaches into them to upsert a list on a connection it is given.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class FriendDao_Impl(
  __db: RoomDatabase,
) : FriendDao {
  public val __db: RoomDatabase

  public val __upsertAdapterOfFriendEntity: EntityUpsertAdapter<FriendEntity>

  public val __upsertAdapterOfTenantLinkEntity: EntityUpsertAdapter<TenantLinkEntity>

  public val __upsertAdapterOfFriendRequestEntity: EntityUpsertAdapter<FriendRequestEntity>

  init {
    this.__db = __db
    // Both statements bind by 1-based position in the order the columns are listed; for example,
    // upserting FriendEntity(5, "a", 100) when userId 5 exists makes the insert conflict, and the
    // update then binds 5, "a", 100 and 5 again for WHERE.
    this.__upsertAdapterOfFriendEntity = EntityUpsertAdapter<FriendEntity>(object : EntityInsertAdapter<FriendEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `friend` (`user_id`,`remark`,`created_at`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.remark)
        statement.bindLong(3, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<FriendEntity>() {
      protected override fun createQuery(): String = "UPDATE `friend` SET `user_id` = ?,`remark` = ?,`created_at` = ? WHERE `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.remark)
        statement.bindLong(3, entity.createdAt)
        // The key is bound in SET and in WHERE with the same value, so the update never changes a
        // row's userId.
        statement.bindLong(4, entity.userId)
      }
    })
    this.__upsertAdapterOfTenantLinkEntity = EntityUpsertAdapter<TenantLinkEntity>(object : EntityInsertAdapter<TenantLinkEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `tenant_link` (`link_id`,`tenant_id`,`tenant_name`,`tenant_kind`,`direction`,`member_ids`,`updated_at`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TenantLinkEntity) {
        bindTenantLink(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<TenantLinkEntity>() {
      // tenant_link is keyed by link_id, which is bound again at position 8.
      protected override fun createQuery(): String = "UPDATE `tenant_link` SET `link_id` = ?,`tenant_id` = ?,`tenant_name` = ?,`tenant_kind` = ?,`direction` = ?,`member_ids` = ?,`updated_at` = ? WHERE `link_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TenantLinkEntity) {
        bindTenantLink(statement, entity)
        statement.bindLong(8, entity.linkId)
      }
    })
    this.__upsertAdapterOfFriendRequestEntity = EntityUpsertAdapter<FriendRequestEntity>(object : EntityInsertAdapter<FriendRequestEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `friend_request` (`request_id`,`from_user_id`,`to_user_id`,`message`,`status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FriendRequestEntity) {
        statement.bindLong(1, entity.requestId)
        statement.bindLong(2, entity.fromUserId)
        statement.bindLong(3, entity.toUserId)
        statement.bindText(4, entity.message)
        // status is stored as an integer column, widened from Int the same way as role.
        statement.bindLong(5, entity.status.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<FriendRequestEntity>() {
      protected override fun createQuery(): String = "UPDATE `friend_request` SET `request_id` = ?,`from_user_id` = ?,`to_user_id` = ?,`message` = ?,`status` = ?,`created_at` = ?,`updated_at` = ? WHERE `request_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FriendRequestEntity) {
        statement.bindLong(1, entity.requestId)
        statement.bindLong(2, entity.fromUserId)
        statement.bindLong(3, entity.toUserId)
        statement.bindText(4, entity.message)
        statement.bindLong(5, entity.status.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        // The eighth parameter repeats requestId for WHERE; every other field, createdAt included,
        // is overwritten by the incoming entity.
        statement.bindLong(8, entity.requestId)
      }
    })
  }

  private fun bindTenantLink(statement: SQLiteStatement, entity: TenantLinkEntity) {
    statement.bindLong(1, entity.linkId)
    statement.bindLong(2, entity.tenantId)
    statement.bindText(3, entity.tenantName)
    statement.bindLong(4, entity.tenantKind.toLong())
    statement.bindText(5, entity.direction)
    statement.bindText(6, entity.memberIds)
    statement.bindLong(7, entity.updatedAt)
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun allFriends(): List<FriendEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(12)) as List<FriendEntity>

  @Suppress("UNCHECKED_CAST")
  override suspend fun allRequests(): List<FriendRequestEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(14)) as List<FriendRequestEntity>

  @Suppress("UNCHECKED_CAST")
  override suspend fun allTenantLinks(): List<TenantLinkEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(10)) as List<TenantLinkEntity>

  override suspend fun upsertFriends(rows: List<FriendEntity>) {
    performSuspending(__db, false, true, FriendDaoUpsertLambda(this, ArrayList(rows), 2))
  }

  override suspend fun upsertFriendRequests(rows: List<FriendRequestEntity>) {
    performSuspending(__db, false, true, FriendDaoUpsertLambda(this, ArrayList(rows), 0))
  }

  override suspend fun upsertTenantLinks(rows: List<TenantLinkEntity>) {
    performSuspending(__db, false, true, FriendDaoUpsertLambda(this, ArrayList(rows), 1))
  }

  override suspend fun clearFriends() {
    performSuspending(__db, false, true, AppDaoImplLambda1(13))
  }

  override suspend fun clearFriendRequests() {
    performSuspending(__db, false, true, AppDaoImplLambda1(11))
  }

  override suspend fun clearTenantLinks() {
    performSuspending(__db, false, true, AppDaoImplLambda1(9))
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
