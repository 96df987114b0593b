/*
 * Deletes drive transfer rows by task id through the RoomDatabase passed to the constructor.
 */
package im.data.room

import androidx.room.RoomDatabase
import coil3.util.performSuspending
import im.app.AppGraph
import im.app.OtherAccounts

class DriveTransferDao_Impl(__db: RoomDatabase) {
  @JvmField
  val __db: RoomDatabase

  @JvmField
  val __upsertAdapterOfDriveTransferEntity: OtherAccounts.Apis

  init {
    this.__db = __db
    this.__upsertAdapterOfDriveTransferEntity = OtherAccounts.Apis(`KvDao_Impl$1`(5), false, `KvDao_Impl$2`(5), 16)
  }

  /**
   * The IN list gets placeholders sized to taskIds.size, so the statement's parameter count
   * follows the list. The finished SQL and the same list are then handed together to the lambda
   * that performSuspending runs against __db.
   */
  suspend fun delete(taskIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM drive_transfer WHERE task_id IN (")
    val _inputSize: Int = taskIds.size
    AppGraph.appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true, `OrgDao_Impl$$ExternalSyntheticLambda3`(_sql, taskIds, 2))
  }
}
