/*
 * Room row for the department table, one per deptId, with plain columns and no mapping method.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "department")
data class DepartmentEntity(
    @PrimaryKey val deptId: Long,
    val parentId: Long,
    val name: String,
    val path: String,
    val sort: Int,
    val userCount: Int,
)
