/*
 * Serializable data models for group-entry payloads, nested inside GroupEntryApi. Room nests
 * RoomMember entries, and QrPreview nests AvatarMember entries and one Sharer. Every field has a
 * default, so kotlinx.serialization fills any absent key with an empty or zero value when
 * decoding.
 */
package im.data.network

import kotlinx.serialization.Serializable

// region 群入口 API 数据模型

class GroupEntryApi {

    @Serializable
    data class QrCode(
        val code: String = "",
        val expiresAt: Long = 0,
    )

    /**
     * An absent members key decodes to an empty list, not an error.
     */
    @Serializable
    data class Room(
        val roomId: String = "",
        val code: String = "",
        val members: List<RoomMember> = emptyList(),
        val groupId: Long = 0,
        val expiresAt: Long = 0,
    )

    @Serializable
    data class RoomMember(
        val userId: Long = 0,
        val tenantId: Long = 0,
        val name: String = "",
        val avatar: String = "",
    )

    /**
     * A missing sharer becomes Sharer() with userId 0 and an empty name, and isMember falls back
     * to false.
     */
    @Serializable
    data class QrPreview(
        val groupId: Long = 0,
        val name: String = "",
        val memberCount: Int = 0,
        val avatarMembers: List<AvatarMember> = emptyList(),
        val sharer: Sharer = Sharer(),
        val expiresAt: Long = 0,
        val isMember: Boolean = false,
    )

    @Serializable
    data class AvatarMember(
        val userId: Long = 0,
        val name: String = "",
        val avatar: String = "",
    )

    @Serializable
    data class Sharer(
        val userId: Long = 0,
        val name: String = "",
    )
}

// endregion
