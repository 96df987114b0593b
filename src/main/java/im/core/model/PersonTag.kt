/*
 * Tag attached to a person within a tenant, carrying its kind, name, meaning, reason and creation
 * time. Two tags are equal only when all seven fields match, tenantId included, so the same tagId
 * under two tenants compares unequal.
 */
package im.core.model

/**
 * 人标签领域模型。
 */
data class PersonTag(
    val tenantId: Long,
    /** 标签自身 id */
    val tagId: Long,
    val kind: String,
    val name: String,
    /** 含义说明 */
    val meaning: String,
    /** 生成原因 */
    val reason: String,
    val createdAt: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PersonTag) return false
        return tenantId == other.tenantId && tagId == other.tagId &&
            kind == other.kind && name == other.name &&
            meaning == other.meaning && reason == other.reason &&
            createdAt == other.createdAt
    }

    override fun hashCode(): Int {
        var result = tenantId.hashCode()
        result = 31 * result + tagId.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + meaning.hashCode()
        result = 31 * result + reason.hashCode()
        // Because createdAt is included, tags that match in every other field but were created at
        // different times compare unequal.
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
