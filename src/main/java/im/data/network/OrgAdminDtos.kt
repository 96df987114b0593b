/*
 * Replies of the org-admin endpoints: my own admin role with its departments and permission codes,
 * and one member's detail with whether I may manage them and their admin role.
 */
package im.data.network

import kotlinx.serialization.Serializable

/** GET /org-admin/me → `{role, dept_ids, perms}`; role is main / sub / none. */
@Serializable
data class OrgAdminMeDto(
    val role: String = "",
    val deptIds: List<Long> = emptyList(),
    val perms: List<String> = emptyList(),
)

/** GET /org-admin/users/{uid} → `{user, manageable, admin}`; admin is main / sub / none. */
@Serializable
data class OrgAdminMemberDto(
    val user: UserDto,
    val manageable: Boolean = false,
    val admin: String = "",
)
