/*
 * Deletes drive transfer rows by task id through the RoomDatabase passed to the constructor.
 */
package im.data.room

import androidx.room.util.appendPlaceholders
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

class DriveTransferDao_Impl(__db: RoomDatabase) : DriveTransferDao {
  @JvmField
  val __db: RoomDatabase

  @JvmField
  val __upsertAdapterOfDriveTransferEntity: EntityUpsertAdapter<DriveTransferEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfDriveTransferEntity = EntityUpsertAdapter(DaoInsertAdapter(5), DaoUpdateAdapter(5))
  }

  /**
   * The IN list gets placeholders sized to taskIds.size, so the statement's parameter count
   * follows the list. The finished SQL and the same list are then handed together to the lambda
   * that performSuspending runs against __db.
   */
  override suspend fun delete(taskIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM drive_transfer WHERE task_id IN (")
    val _inputSize: Int = taskIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true, OrgDaoListArgsAction(_sql, taskIds, 2))
  }

  override suspend fun get(taskId: String): DriveTransferEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt = _connection.prepare("SELECT * FROM drive_transfer WHERE task_id = ?")
    try {
      _stmt.bindText(1, taskId)
      if (_stmt.step()) EntityRows.driveTransfer(_stmt) else null
    } finally {
      _stmt.close()
    }
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun all(): List<DriveTransferEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(6)) as List<DriveTransferEntity>

  override suspend fun upsert(entity: DriveTransferEntity) {
    performSuspending(__db, false, true) { _connection -> __upsertAdapterOfDriveTransferEntity.upsert(_connection, entity) }
  }

  companion object {
    @JvmStatic
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
