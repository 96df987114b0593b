/*
 * Holds one conversation's server-side state as a serializable record, with default values filling
 * in any fields that are missing when it is decoded.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only cid lacks a default, so decoding fails when it is absent.
 */
@Serializable
data class ServerConversation(
    val cid: Long,
    val type: Int = 1,
    val peerId: Long = 0,
    val groupId: Long = 0,
    val lastMsgSeq: Long = 0,
    val readSeq: Long = 0,
    val minVisibleSeq: Long = 0,
    val retainedFromSeq: Long = 0,
    val isTop: Int = 0,
    val isMuted: Int = 0,
    val isDeleted: Int = 0,
    val isMember: Int = 1,
    val markedUnread: Int = 0,
    val archiveDays: Int = 0,
    val version: Long = 0,
    val updatedAt: Long = 0,
)
