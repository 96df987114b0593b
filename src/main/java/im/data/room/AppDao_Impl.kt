/*
 * Holds the database handle and builds the write helper for the app table. That helper pairs an
 * INSERT with an UPDATE, and each has a bind routine that copies an AppEntity's fifteen fields
 * into numbered placeholders. Both statements are handed to Apis with false and 16 in the init
 * block, so the helper is ready once the constructor returns. Reads and deletes of the same table
 * are in AppDaoImplLambda1, whose branch 2 maps the same fifteen columns back into an AppEntity.
 */
package im.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class AppDao_Impl(
  __db: RoomDatabase,
) : AppDao {
  @JvmField
  public val __db: RoomDatabase

  @JvmField
  public val __upsertAdapterOfAppEntity: EntityUpsertAdapter<AppEntity>

  init {
    // The constructor parameter and the public field share the name __db, so this. is what makes
    // the assignment reach the field rather than the parameter.
    this.__db = __db
    this.__upsertAdapterOfAppEntity = EntityUpsertAdapter(object :
        EntityInsertAdapter<AppEntity>() {
      // The column list and the bind indices below must stay in step: column n gets placeholder n.
      // Adding a column means editing this text, both bind routines and the row mapping in
      // AppDaoImplLambda1 branch 2.
      protected override fun createQuery(): String = "INSERT INTO `app` (`app_id`,`name`,`icon`,`description`,`category`,`homepage_url`,`scopes`,`domain_whitelist`,`badge`,`is_favorite`,`favorite_sort`,`sort`,`bot_user_id`,`menu`,`pc_homepage_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indices start at 1, not 0, so index 1 is app_id and 15 is pc_homepage_url.
      protected override fun bind(statement: SQLiteStatement, entity: AppEntity) {
        statement.bindLong(1, entity.appId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.icon)
        statement.bindText(4, entity.description)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.homepageUrl)
        statement.bindText(7, entity.scopes)
        statement.bindText(8, entity.domainWhitelist)
        // badge, isFavorite, favoriteSort and sort are Int and are widened to Long for bindLong.
        // The read side narrows them back with toInt(), so values stay within Int range on a round
        // trip.
        statement.bindLong(9, entity.badge.toLong())
        statement.bindLong(10, entity.isFavorite.toLong())
        statement.bindLong(11, entity.favoriteSort.toLong())
        statement.bindLong(12, entity.sort.toLong())
        statement.bindLong(13, entity.botUserId)
        statement.bindText(14, entity.menu)
        statement.bindText(15, entity.pcHomepageUrl)
      }
    }, object : EntityDeleteOrUpdateAdapter<AppEntity>() {
      // app_id appears in both SET and WHERE, so this statement has sixteen placeholders. Because
      // both take entity.appId, the key is rewritten to its own value and the row is found by that
      // same id.
      protected override fun createQuery(): String = "UPDATE `app` SET `app_id` = ?,`name` = ?,`icon` = ?,`description` = ?,`category` = ?,`homepage_url` = ?,`scopes` = ?,`domain_whitelist` = ?,`badge` = ?,`is_favorite` = ?,`favorite_sort` = ?,`sort` = ?,`bot_user_id` = ?,`menu` = ?,`pc_homepage_url` = ? WHERE `app_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppEntity) {
        statement.bindLong(1, entity.appId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.icon)
        statement.bindText(4, entity.description)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.homepageUrl)
        statement.bindText(7, entity.scopes)
        statement.bindText(8, entity.domainWhitelist)
        statement.bindLong(9, entity.badge.toLong())
        statement.bindLong(10, entity.isFavorite.toLong())
        statement.bindLong(11, entity.favoriteSort.toLong())
        statement.bindLong(12, entity.sort.toLong())
        statement.bindLong(13, entity.botUserId)
        statement.bindText(14, entity.menu)
        statement.bindText(15, entity.pcHomepageUrl)
        // The sixteenth value fills the WHERE placeholder. It must be the same appId as index 1,
        // or the update would target one row while writing another id into it.
        statement.bindLong(16, entity.appId)
      }
    })
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun all(): List<AppEntity> =
    performSuspending(__db, true, false, AppDaoImplLambda1(2)) as List<AppEntity>

  override suspend fun get(id: Long): AppEntity? = performSuspending(__db, true, false) { _connection ->
    EntityRows.one(_connection, "SELECT * FROM app WHERE app_id = ?", id, EntityRows::app)
  }

  override suspend fun setBadge(appId: Long, badge: Int): Int =
    performSuspending(__db, false, true, AppDaoImplLambda2(badge, appId)) as Int

  override suspend fun deleteAll() {
    performSuspending(__db, false, true, AppDaoImplLambda1(0))
  }

  override suspend fun insertAll(rows: List<AppEntity>) {
    performSuspending(__db, false, true) { _connection -> __upsertAdapterOfAppEntity.upsert(_connection, rows) }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
