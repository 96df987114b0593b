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
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class GroupDao_Impl(
  val __db: RoomDatabase
) : GroupDao {
  val __upsertAdapterOfGroupInfoEntity: EntityUpsertAdapter<GroupInfoEntity>
  val __upsertAdapterOfGroupMemberEntity: EntityUpsertAdapter<GroupMemberEntity>
  init {
    // The column order in the insert text must match bind positions 1 to 13 below. Adding a column
    // means changing the SQL, both bind methods and the placeholder count together.
    this.__upsertAdapterOfGroupInfoEntity = EntityUpsertAdapter<GroupInfoEntity>(object :
        EntityInsertAdapter<GroupInfoEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `group_info` (`group_id`,`cid`,`name`,`owner_id`,`notice`,`type`,`member_count`,`mute_all`,`status`,`members_synced_at`,`avatar_member_ids`,`tenant_kind`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupInfoEntity) {
        bindGroupInfo(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<GroupInfoEntity>() {
      protected override fun createQuery(): String = "UPDATE `group_info` SET `group_id` = ?,`cid` = ?,`name` = ?,`owner_id` = ?,`notice` = ?,`type` = ?,`member_count` = ?,`mute_all` = ?,`status` = ?,`members_synced_at` = ?,`avatar_member_ids` = ?,`tenant_kind` = ?,`updated_at` = ? WHERE `group_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GroupInfoEntity) {
        bindGroupInfo(statement, entity)
        statement.bindLong(14, entity.groupId)
      }
    })
    this.__upsertAdapterOfGroupMemberEntity = EntityUpsertAdapter<GroupMemberEntity>(object :
        EntityInsertAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `group_member` (`group_id`,`user_id`,`role`,`nickname`,`joined_at`,`muted_until`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        bindGroupMember(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String = "UPDATE `group_member` SET `group_id` = ?,`user_id` = ?,`role` = ?,`nickname` = ?,`joined_at` = ?,`muted_until` = ? WHERE `group_id` = ? AND `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        bindGroupMember(statement, entity)
        statement.bindLong(7, entity.groupId)
        statement.bindLong(8, entity.userId)
      }
    })
  }

  private fun bindGroupInfo(statement: SQLiteStatement, entity: GroupInfoEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.cid)
    statement.bindText(3, entity.name)
    statement.bindLong(4, entity.ownerId)
    statement.bindText(5, entity.notice)
    statement.bindLong(6, entity.type.toLong())
    statement.bindLong(7, entity.memberCount.toLong())
    statement.bindLong(8, entity.muteAll.toLong())
    statement.bindLong(9, entity.status.toLong())
    statement.bindLong(10, entity.membersSyncedAt)
    statement.bindText(11, entity.avatarMemberIds)
    statement.bindLong(12, entity.tenantKind.toLong())
    statement.bindLong(13, entity.updatedAt)
  }

  private fun bindGroupMember(statement: SQLiteStatement, entity: GroupMemberEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.userId)
    statement.bindLong(3, entity.role.toLong())
    statement.bindText(4, entity.nickname)
    statement.bindLong(5, entity.joinedAt)
    statement.bindLong(6, entity.mutedUntil)
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun all(): List<GroupInfoEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(15)) as List<GroupInfoEntity>

  override suspend fun byId(groupId: Long): GroupInfoEntity? = performSuspending(__db, true, false) { _connection ->
    EntityRows.one(_connection, "SELECT * FROM group_info WHERE group_id = ?", groupId, EntityRows::groupInfo)
  }

  override suspend fun upsert(rows: List<GroupInfoEntity>) {
    performSuspending(__db, false, true, GroupDaoLambda0(this, ArrayList(rows), 0))
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun loadMembersSyncedAt(groupIds: List<Long>): List<GroupSyncedAt> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT group_id, members_synced_at FROM group_info WHERE group_id IN (")
    appendPlaceholders(_stringBuilder, groupIds.size)
    _stringBuilder.append(")")
    return performSuspending(__db, true, false, OrgDaoListArgsAction(_stringBuilder.toString(), groupIds, 4)) as List<GroupSyncedAt>
  }

  override suspend fun setMembersSyncedAt(groupId: Long, at: Long) {
    performSuspending(__db, false, true, GapDaoLambda(7, at, groupId))
  }

  override suspend fun members(groupId: Long): List<GroupMemberEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM group_member WHERE group_id = ? ORDER BY joined_at, user_id")
    try {
      _stmt.bindLong(1, groupId)
      EntityRows.list(_stmt, EntityRows::groupMember)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun upsertMembers(rows: List<GroupMemberEntity>) {
    performSuspending(__db, false, true, GroupDaoLambda0(this, ArrayList(rows), 1))
  }

  override suspend fun clearMembers(groupId: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM group_member WHERE group_id = ?")
      try {
        _stmt.bindLong(1, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun updateMember(groupId: Long, userId: Long, nickname: String, role: Int, mutedUntil: Long): Int =
    performSuspending(__db, false, true, GroupDaoLambda6(nickname, role, mutedUntil, groupId, userId)) as Int

  override suspend fun updateMemberNickname(groupId: Long, userId: Long, nickname: String): Int =
    performSuspending(__db, false, true, GroupDaoLambda8(nickname, groupId, userId, 0)) as Int

  companion object {
    @JvmStatic
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
