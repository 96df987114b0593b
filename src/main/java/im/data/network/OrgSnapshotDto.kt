/*
 * Serializable, versioned snapshot of departments and users.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as version 0 with empty lists.
 */
@Serializable
data class OrgSnapshotDto(
    val version: Long = 0L,
    val departments: List<DepartmentDto> = emptyList(),
    val users: List<UserDto> = emptyList(),
)
