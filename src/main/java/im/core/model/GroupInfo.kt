package im.core.model

/** 群资料。 */
data class GroupInfo(
    val groupId: Long,
    val cid: Long,
    val name: String,
    val ownerId: Long,
    val notice: String,
    val type: Int,
    val memberCount: Int,
    val muteAll: Boolean,
    val status: Int,
    val updatedAt: Long,
    val membersSyncedAt: Long,
    val avatarMemberIds: List<Long>,
    val tenantKind: Int,
) {
    // status 2 marks a dissolved group
    val isDissolved: Boolean get() = status == 2
}
