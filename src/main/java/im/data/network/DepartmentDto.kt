/*
 * Holds one department record decoded from serialized network data.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires deptId and name; every other field takes its default when absent.
 */
@Serializable
data class DepartmentDto(
    val deptId: Long,
    val parentId: Long = 0,
    val name: String,
    val path: String = "",
    val sort: Int = 0,
    val userCount: Int = 0,
    val leaderIds: List<Long> = emptyList(),
)
