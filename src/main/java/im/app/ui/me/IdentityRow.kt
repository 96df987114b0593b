/*
 * Immutable value holding one identity row's display data, compared field by field.
 */
package im.app.ui.me

data class IdentityRow(
    val userId: Long,
    val name: String,
    val avatar: String,
    val label: String,
    val unread: Long,
    val note: String?,
    val current: Boolean,
    val personal: Boolean,
    val tenantNoLine: String?,
    val tenantNoCopy: String?,
)
