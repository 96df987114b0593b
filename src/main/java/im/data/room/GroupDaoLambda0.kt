/*
 * Wraps a batch upsert in a connection callback; the whole list goes through a single adapter
 * call.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection

/** Upserts [entities] as group infos (classId 0) or as group members (any other classId). */
@Suppress("UNCHECKED_CAST")
fun GroupDaoLambda0(
  dao: GroupDao_Impl,
  entities: ArrayList<*>,
  classId: Int,
): (SQLiteConnection) -> Unit = { _connection ->
  when (classId) {
    0 -> dao.__upsertAdapterOfGroupInfoEntity.upsert(_connection, entities as List<GroupInfoEntity>)
    else -> dao.__upsertAdapterOfGroupMemberEntity.upsert(_connection, entities as List<GroupMemberEntity>)
  }
  Unit
}
