package im.data.network

import kotlinx.serialization.Serializable

/**
 * 人物标签 DTO
 */
@Serializable
data class PersonTagDto(
    val tenantId: Long = 0L,
    val tagId: Long = 0L,
    val kind: String = "",
    val name: String = "",
    val meaning: String = "",
    val reason: String = "",
    val createdAt: Long = 0L,
)
