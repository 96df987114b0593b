/*
 * Top-level sync helpers that act on the local Room database or on the account's client.
 * serverBehindFill and serverBehindStoreMembers rewrite stored state to match a server-side value:
 * the first trims a conversation's seq range to one point, the second swaps a group's roster
 * wholesale. The remaining helpers hand a send, mute or rename straight to the send queue, the
 * group API or the DAO.
 */
package im.core.sync

import im.app.AccountSession
import im.app.ui.group.muteMember
import im.app.ui.chat.ChatViewModel
import im.core.model.GroupMember
import im.core.protocol.AudioContent
import im.core.protocol.ProtocolJson
import im.data.room.GroupMemberEntity
import im.data.room.RoomImDatabase

import java.io.File

import kotlin.math.min

/** Queues the recorded audio file as an attachment message in the model's conversation. */
internal suspend fun serverBehindSendAudio(model: ChatViewModel, file: File, durationMs: Long, requestId: Long) {
    val sendQueue = model.account.client.sendQueue
    val path = file.path
    // Size is read once here, so the content records the file's length at enqueue time.
    val sizeBytes = file.length()
    // The content carries duration and size only; the audio itself is handed over by its path.
    sendQueue.enqueueAttachment(
        cid = model.cid,
        mkType = "audio",
        mkContent = ProtocolJson.encodeToJsonElement(
            AudioContent.serializer(), AudioContent(durationMs = durationMs, size = sizeBytes)
        ),
        path = path,
        replyToSeq = 0L
    )
}

/** Mutes [member] in group [cid] until [mutedUntilMs]. */
suspend fun serverBehindMute(
    session: AccountSession,
    cid: Long,
    member: GroupMember,
    mutedUntilMs: Long
) = session.client.groups.muteMember(cid, member.userId, mutedUntilMs)

/** Replace the full roster snapshot for one group and record the snapshot's member seq. */
internal suspend fun serverBehindStoreMembers(db: RoomImDatabase, cid: Long, members: List<GroupMember>, snapshotSeq: Long) {
    // Clearing before inserting drops members missing from the snapshot; an empty list leaves the
    // group with no stored members.
    db.groupDao.clearMembers(cid)
    db.groupDao.upsertMembers(members.map { member ->
        GroupMemberEntity(
            groupId = cid,
            userId = member.userId,
            role = member.role,
            joinedAt = member.joinedAt,
            mutedUntil = member.mutedUntil,
            nickname = member.nickname)
    })
    // The member seq is written only after the roster rows are stored.
    db.groupDao.setMembersSyncedAt(cid, snapshotSeq)
}

/** True when a member row of the group was updated. */
internal suspend fun serverBehindUpdateNickname(db: RoomImDatabase, cid: Long, userId: Long, nickname: String): Boolean =
    db.groupDao.updateMemberNickname(cid, userId, nickname) > 0
