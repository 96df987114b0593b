/*
 * Carries a list and a case number into a connection callback that writes the list through one of
 * OrgDao_Impl's adapters.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection

/** Writes [items] through the adapter of [dao] that [classId] selects. */
internal class OrgDaoWriteAction(private val dao: OrgDao_Impl, private val items: ArrayList<*>, private val classId: Int) : (SQLiteConnection) -> Unit {
    override fun invoke(connection: SQLiteConnection) {
        when (classId) {
            // classId and the list's element type must match. Any value other than 0 or 1 goes to
            // the UserDepartmentEntity insert.
            0 -> dao.__upsertAdapterOfUserEntity.upsert(connection, items as List<UserEntity>)
            1 -> dao.__insertAdapterOfDepartmentEntity.insert(connection, items as List<DepartmentEntity>)
            else -> dao.__insertAdapterOfUserDepartmentEntity.insert(connection, items as List<UserDepartmentEntity>)
        }
    }
}
