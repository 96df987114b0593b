/*
 * Stores one key-value row in the `kv` table. The suspend upsert call gets a writable,
 * transactional connection through Room and passes the entity to an adapter that holds an insert
 * statement and an update statement matched on `key`.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ConvertSecondaryConstructorToPrimary", "UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class KvDao_Impl(
  __db: RoomDatabase,
) : KvDao {
  public val __db: RoomDatabase

  // Upsert adapter for the `kv` table, built from an insert and an update statement.
  public val __upsertAdapterOfKvEntity: EntityUpsertAdapter<KvEntity> = EntityUpsertAdapter(
      object : EntityInsertAdapter<KvEntity>() {
    public override fun createQuery(): String = "INSERT INTO `kv` (`key`,`value`) VALUES (?,?)"

    // Binds key, then value, to the two insert placeholders in column order.
    public override fun bind(statement: SQLiteStatement, entity: KvEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
    }
  }, object : EntityDeleteOrUpdateAdapter<KvEntity>() {
    public override fun createQuery(): String =
        "UPDATE `kv` SET `key` = ?,`value` = ? WHERE `key` = ?"

    // The key is bound twice, once as the new `key` and once in the WHERE clause, so only the row
    // with that key is updated.
    public override fun bind(statement: SQLiteStatement, entity: KvEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindText(3, entity.key)
    }
  })

  init {
    this.__db = __db
  }

  /**
   * performSuspending runs the block as not read-only and inside a transaction.
   */
  public override suspend fun upsert(kv: KvEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfKvEntity.upsert(_connection, kv)
  }

  public override suspend fun insert(kv: KvEntity): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT OR REPLACE INTO `kv` (`key`,`value`) VALUES (?,?)")
    try {
      _stmt.bindText(1, kv.key)
      _stmt.bindText(2, kv.value)
      _stmt.step()
    } finally {
      _stmt.close()
    }
    Unit
  }

  public override suspend fun get(key: String): String? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT value FROM kv WHERE `key` = ?")
    try {
      _stmt.bindText(1, key)
      if (_stmt.step()) _stmt.getText(0) else null
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
