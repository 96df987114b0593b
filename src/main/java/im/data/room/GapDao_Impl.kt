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
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class GapDao_Impl(
  val __db: RoomDatabase
) : GapDao {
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

  public override suspend fun upsert(entity: GapEntity): Unit = performSuspending(this.__db, false, true) { _connection ->
      __upsertAdapterOfGapEntity.upsert(_connection, entity)
      Unit
  }

  override suspend fun get(cid: Long, fromSeq: Long): GapEntity? =
      performSuspending(__db, true, false, GapDaoLambda(0, cid, fromSeq)) as GapEntity?

  override suspend fun of(cid: Long): List<GapEntity> = performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM message_gap WHERE cid = ? ORDER BY from_seq")
      try {
          _stmt.bindLong(1, cid)
          EntityRows.list(_stmt, EntityRows::gap)
      } finally {
          _stmt.close()
      }
  }

  override suspend fun delete(cid: Long, fromSeq: Long) {
      performSuspending(__db, false, true, GapDaoLambda(5, cid, fromSeq))
  }

  override suspend fun deleteUpTo(cid: Long, seq: Long) {
      performSuspending(__db, false, true, GapDaoLambda(6, cid, seq))
  }

  override suspend fun deleteAfter(cid: Long, seq: Long) {
      performSuspending(__db, false, true, GapDaoLambda(4, cid, seq))
  }

  // GapDaoLambda 3 takes the seq first and the cid second.
  override suspend fun capTo(cid: Long, seq: Long) {
      performSuspending(__db, false, true, GapDaoLambda(3, seq, cid))
  }

  companion object {
    @JvmStatic
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
