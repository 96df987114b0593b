/*
 * Immutable user record: the tenant fields describe the current identity, and the derived flags
 * decode the raw status, kind and tenantKind codes, so callers read the flags instead of comparing
 * numbers.
 */
package im.core.model

data class User(
    val userId: Long,
    val name: String,
    val namePinyin: String,
    val nameInitials: String,
    val avatar: String,
    val phone: String,
    val mainDeptId: Long,
    val status: Int,
    val updatedAt: Long,
    val role: Int,
    val imId: String,
    val gender: Int,
    val signature: String,
    val email: String,
    val tel: String,
    /** 2 表示机器人。 */
    val kind: Int,
    val tenantId: Long,
    val tenantName: String,
    val tenantKind: Int,
    val workStatus: WorkStatus?,
) {
    /**
     * Computed on each access, so only a status of exactly 2 counts as disabled and every other
     * code reads as enabled.
     */
    val isDisabled: Boolean get() = status == 2
    val isBot: Boolean get() = kind == 2
    /** 当前身份是否为个人空间（Personal Space）。 */
    val isPersonalIdentity: Boolean get() = tenantKind == 3
}
