/*
 * Holds the two upsert adapters for group rows: one for group_info, keyed by group_id, and one for
 * group_member, keyed by group_id and user_id. Both are built once in init from an INSERT OR ABORT
 * statement and an UPDATE statement. Room's upsert adapter runs the insert and falls back to the
 * update when the key already exists. GroupDaoLambda0 reaches the adapters through these public
 * fields.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement

class GroupDao_Impl(
  val __db: RoomDatabase
) {
  val __upsertAdapterOfGroupInfoEntity: EntityUpsertAdapter<GroupInfoEntity>
  val __upsertAdapterOfGroupMemberEntity: EntityUpsertAdapter<GroupMemberEntity>
  init {
    // The column order in the insert text must match bind positions 1 to 12 below. Adding a column
    // means changing the SQL, both bind methods and the placeholder count together.
    this.__upsertAdapterOfGroupInfoEntity = EntityUpsertAdapter<GroupInfoEntity>(object :
        EntityInsertAdapter<GroupInfoEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `group_info` (`group_id`,`name`,`avatar`,`notice`,`owner_user_id`,`my_role`,`my_share_policy`,`member_count`,`updated_at`,`chat_background`,`joined`,`members_synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupInfoEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindText(2, entity.name)
        // avatar and chat_background are the nullable columns, so a null binds SQL NULL; name and
        // notice are bound as text directly.
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatar)
        }
        statement.bindText(4, entity.notice)
        statement.bindLong(5, entity.ownerUserId)
        // myRole, myPolicy, memberCount and joined are Ints stored through toLong; myPolicy goes
        // to the my_share_policy column.
        statement.bindLong(6, entity.myRole.toLong())
        statement.bindLong(7, entity.myPolicy.toLong())
        statement.bindLong(8, entity.memberCount.toLong())
        statement.bindLong(9, entity.updatedAt)
        val _tmpChatBackground: String? = entity.chatBackground
        if (_tmpChatBackground == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpChatBackground)
        }
        statement.bindLong(11, entity.joined.toLong())
        statement.bindLong(12, entity.membersSyncedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<GroupInfoEntity>() {
      // Rewrites every column, group_id included, of the row whose group_id matches. Position 13
      // repeats the key, so the key value never changes through this path.
      protected override fun createQuery(): String = "UPDATE `group_info` SET `group_id` = ?,`name` = ?,`avatar` = ?,`notice` = ?,`owner_user_id` = ?,`my_role` = ?,`my_share_policy` = ?,`member_count` = ?,`updated_at` = ?,`chat_background` = ?,`joined` = ?,`members_synced_at` = ? WHERE `group_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GroupInfoEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindText(2, entity.name)
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatar)
        }
        statement.bindText(4, entity.notice)
        statement.bindLong(5, entity.ownerUserId)
        statement.bindLong(6, entity.myRole.toLong())
        statement.bindLong(7, entity.myPolicy.toLong())
        statement.bindLong(8, entity.memberCount.toLong())
        statement.bindLong(9, entity.updatedAt)
        val _tmpChatBackground: String? = entity.chatBackground
        if (_tmpChatBackground == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpChatBackground)
        }
        statement.bindLong(11, entity.joined.toLong())
        statement.bindLong(12, entity.membersSyncedAt)
        statement.bindLong(13, entity.groupId)
      }
    })
    // Members follow the same pattern. The pair group_id plus user_id decides between insert and
    // update, so one user can hold a row in each of several groups.
    this.__upsertAdapterOfGroupMemberEntity = EntityUpsertAdapter<GroupMemberEntity>(object :
        EntityInsertAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `group_member` (`group_id`,`user_id`,`nickname`,`avatar`,`role`,`muted_until`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindLong(2, entity.userId)
        statement.bindText(3, entity.nickname)
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAvatar)
        }
        // role is an Int widened with toLong; muted_until is stored as given.
        statement.bindLong(5, entity.role.toLong())
        statement.bindLong(6, entity.mutedUntil)
      }
    }, object : EntityDeleteOrUpdateAdapter<GroupMemberEntity>() {
      // Positions 7 and 8 rebind groupId and userId as the WHERE key after the six SET values.
      protected override fun createQuery(): String = "UPDATE `group_member` SET `group_id` = ?,`user_id` = ?,`nickname` = ?,`avatar` = ?,`role` = ?,`muted_until` = ? WHERE `group_id` = ? AND `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindLong(2, entity.userId)
        statement.bindText(3, entity.nickname)
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAvatar)
        }
        statement.bindLong(5, entity.role.toLong())
        statement.bindLong(6, entity.mutedUntil)
        statement.bindLong(7, entity.groupId)
        statement.bindLong(8, entity.userId)
      }
    })
  }
}
