/*
 * Stores one key-value row in the `kv` table. The suspend upsert call gets a writable,
 * transactional connection through Room and passes the entity to an adapter that holds an insert
 * statement and an update statement matched on `key`.
 */
package im.data.room

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import im.app.AppGraph
import im.app.AppProcess
import im.app.OtherAccounts

@Suppress("ConvertSecondaryConstructorToPrimary", "UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class KvDao_Impl(
  __db: RoomDatabase,
) {
  public val __db: RoomDatabase

  // Upsert adapter for the `kv` table, built from an insert and an update statement.
  public val __upsertAdapterOfKvEntity: OtherAccounts.Apis<KvEntity> = OtherAccounts.Apis(
      object : AppProcess<KvEntity>() {
    public override fun createQuery(): String = "INSERT INTO `kv` (`key`,`value`) VALUES (?,?)"

    // Binds key, then value, to the two insert placeholders in column order.
    public override fun bind(statement: SQLiteStatement, entity: KvEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
    }
  }, false, object : AppGraph.Companion<KvEntity>() {
    public override fun createQuery(): String =
        "UPDATE `kv` SET `key` = ?,`value` = ? WHERE `key` = ?"

    // The key is bound twice, once as the new `key` and once in the WHERE clause, so only the row
    // with that key is updated.
    public override fun bind(statement: SQLiteStatement, entity: KvEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindText(3, entity.key)
    }
  }, 16)

  init {
    this.__db = __db
  }

  /**
   * performSuspending runs the block as not read-only and inside a transaction.
   */
  public suspend fun upsert(kv: KvEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfKvEntity.upsert(_connection, kv)
  }
}
