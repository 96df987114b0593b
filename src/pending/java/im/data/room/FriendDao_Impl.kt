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
import androidx.sqlite.SQLiteStatement

public class FriendDao_Impl(
  __db: RoomDatabase,
) {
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
      protected override fun createQuery(): String = "INSERT INTO `friend` (`userId`,`remark`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.remark)
        statement.bindLong(3, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<FriendEntity>() {
      protected override fun createQuery(): String = "UPDATE `friend` SET `userId` = ?,`remark` = ?,`createdAt` = ? WHERE `userId` = ?"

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
      protected override fun createQuery(): String = "INSERT INTO `link` (`tenantId`,`userId`,`role`,`joinedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TenantLinkEntity) {
        statement.bindLong(1, entity.tenantId)
        statement.bindLong(2, entity.userId)
        // role is an Int and is widened to Long because the statement binds integers only as Long.
        statement.bindLong(3, entity.role.toLong())
        statement.bindLong(4, entity.joinedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<TenantLinkEntity>() {
      // link has a composite key, so the update matches on both tenantId and userId and binds them
      // again at positions 5 and 6.
      protected override fun createQuery(): String = "UPDATE `link` SET `tenantId` = ?,`userId` = ?,`role` = ?,`joinedAt` = ? WHERE `tenantId` = ? AND `userId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TenantLinkEntity) {
        statement.bindLong(1, entity.tenantId)
        statement.bindLong(2, entity.userId)
        statement.bindLong(3, entity.role.toLong())
        statement.bindLong(4, entity.joinedAt)
        statement.bindLong(5, entity.tenantId)
        statement.bindLong(6, entity.userId)
      }
    })
    this.__upsertAdapterOfFriendRequestEntity = EntityUpsertAdapter<FriendRequestEntity>(object : EntityInsertAdapter<FriendRequestEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `friendreq` (`requestId`,`fromUserId`,`toUserId`,`message`,`status`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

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
      protected override fun createQuery(): String = "UPDATE `friendreq` SET `requestId` = ?,`fromUserId` = ?,`toUserId` = ?,`message` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `requestId` = ?"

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
}
