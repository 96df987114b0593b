/*
 * Holds certification page state; kind decides the required photo slots and which entered name is
 * checked against the invite.
 */
package im.core.presentation

import im.core.model.InviteSummary

/** 认证页状态。 */
data class CertState(
    val invite: InviteSummary,
    val kind: Int,                                    // 1=企业 2=个人
    val photos: Map<CertSlot, CertPhoto>,
    val fields: CertFields,
    val recognizing: CertSlot?,
    val recognizeNote: String?,
    val submitting: Boolean,
    val verifyNote: String?,
) {
    /**
     * Kind 2 uses ID front and back; every other kind gets the license slot.
     */
    val slots: List<CertSlot> get() =
        if (kind == 2) listOf(CertSlot.ID_FRONT, CertSlot.ID_BACK) else listOf(CertSlot.LICENSE)
    /** 证照上的名称与邀请中的不一致时给出提示：名称以证照为准。 */
    val nameHint: String? get() = when (kind) {
        // Both names are trimmed before comparing; an empty entry or a blank invite name gives no
        // hint.
        1 -> fields.licenseName.trim().takeIf { it.isNotEmpty() && invite.tenantName.isNotBlank()
            && it != invite.tenantName.trim() }?.let { "接受后企业名称以证照为准" }
        else -> fields.idName.trim().takeIf { it.isNotEmpty() && invite.adminName.isNotBlank()
            && it != invite.adminName.trim() }?.let { "主管理员姓名以证件为准" }
    }
}
