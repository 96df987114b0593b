/*
 * Pairs an admin role with department ids, empty by default, and a permission set that by default
 * holds only "org".
 */
package im.core.presentation

import im.core.model.OrgAdminRole

data class AdminRoleForm(
                    val role: OrgAdminRole,
                    val deptIds: List<Long> = emptyList(),
                    val perms: Set<String> = setOf("org"),
                    )
