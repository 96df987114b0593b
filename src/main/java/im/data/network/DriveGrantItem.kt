/*
 * One grant as sent to PUT /drive/spaces/{id}/members and PUT /drive/nodes/{id}/acl: the subject
 * kind, the permission level and the subject's id.
 */
package im.data.network

data class DriveGrantItem(
    val kind: Int,
    val perm: Int,
    val targetId: Long,
)
