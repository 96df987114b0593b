/*
 * Writes message gap rows through one upsert. The adapter built in the constructor pairs an insert
 * with an update keyed on cid and from_seq. upsert runs that adapter inside performSuspending on
 * the database held in __db.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import coil3.util.performSuspending

class GapDao_Impl(
  val __db: RoomDatabase
) {
  /**
   * Built once in init and reused for every call. Room's upsert adapter first tries the INSERT OR
   * ABORT statement and, on a uniqueness conflict, runs the UPDATE instead.
   */
  val __upsertAdapterOfGapEntity: EntityUpsertAdapter<GapEntity>
  init {
    this.__upsertAdapterOfGapEntity = EntityUpsertAdapter<GapEntity>(object : EntityInsertAdapter<GapEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `message_gap` (`cid`,`from_seq`,`to_seq`,`can_fill`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GapEntity) {
        statement.bindLong(1, entity.cid)
        statement.bindLong(2, entity.fromSeq)
        statement.bindLong(3, entity.toSeq)
        statement.bindLong(4, entity.canFill.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<GapEntity>() {
      // Binds 5 and 6 repeat cid and fromSeq to find the existing row, so a gap with the same
      // start is overwritten, including its to_seq and can_fill.
      protected override fun createQuery(): String = "UPDATE message_gap SET cid = ?,from_seq = ?,to_seq = ?,can_fill = ? WHERE cid = ? AND from_seq = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GapEntity) {
        statement.bindLong(1, entity.cid)
        statement.bindLong(2, entity.fromSeq)
        statement.bindLong(3, entity.toSeq)
        statement.bindLong(4, entity.canFill.toLong())
        statement.bindLong(5, entity.cid)
        statement.bindLong(6, entity.fromSeq)
      }
    })
  }

  public suspend fun upsert(entity: GapEntity): Unit = performSuspending(this.__db, false, true) { _connection ->
      __upsertAdapterOfGapEntity.upsert(_connection, entity)
      Unit
  }
}
