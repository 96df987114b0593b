/*
 * Bundles twelve small suspend jobs into one zero-argument suspend function object, and `$id`
 * picks which job runs. Each job reads `$requestId` as the id it acts on, whether a request, user,
 * node, department, event, group or local message. The two untyped slots `$dto` and `$api` are
 * cast to a different type in each branch, so the caller must fill them to match that branch or
 * the cast throws ClassCastException. The return type depends on the branch: a conversation, a
 * model, a Boolean, a cid, null or Unit.
 */
package im.app

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.app.ui.drive.newReqId
import im.core.model.OrgAdminRole
import im.core.model.SendStatus
import im.core.presentation.AdminRoleForm
import im.core.protocol.DriveNode
import im.core.protocol.ServerCalendarEvent
import im.core.protocol.ServerGroup
import im.core.protocol.ServerGroupMember
import im.core.sync.CalendarSync
import im.core.sync.GroupManager
import im.core.sync.SendQueue
import im.core.sync.upsertServerGroups
import im.data.network.AcceptedFriendDto
import im.data.network.AppApi
import im.data.room.MessageEntity
import im.data.room.RoomImDatabase
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// `$id` selects which of the bundled suspend bodies runs.
class FriendRepositoryAcceptLambda(
    private val `$id`: Int,
    private var `$requestId`: Long,
    private var `$dto`: Any?,
    private var `$api`: Any?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val capture = this
        // Any `$id` outside 0 to 10 falls through to the else branch and runs the pause job.
        return when (`$id`) {
            0 -> {
                val me = `$dto` as FriendRepository
                // Branch 0: `$dto` is the FriendRepository and `$api` is unused; the accept
                // response supplies the conversation that the branch returns.
                val dto = me.api.http.post("/friends/requests/${capture.`$requestId`}/accept", null, AcceptedFriendDto.serializer(), true) as AcceptedFriendDto
                me.afterSuccess { me.refreshRequests() }
                dto.conversation
            }
            1 -> {
                val me = `$dto` as FriendRepository
                // Branch 1: `$requestId` is the friend id and `$api` carries the remark text.
                me.api.setRemark(capture.`$requestId`, `$api` as String)
                me.afterSuccess { me.refreshFriends() }
                Unit
            }
            2 -> {
                val group = `$dto` as DriveNode
                val session = `$api` as AccountSession
                (session.drive.api as AppApi).purge(capture.`$requestId`, newReqId(), listOf(group.nodeId))
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val target = `$dto` as MutableState<AdminRoleForm?>
                val session = `$api` as AccountSession
                // Branch 3 loads the admin role of user `$requestId` from the full admin list.
                val list = session.orgAdmin.api.admins()
                val existing = list.subs.firstOrNull { it.userId == capture.`$requestId` }
                val loaded = when {
                    // MAIN is checked first, so a user listed in mainIds and also in subs gets
                    // MAIN and the sub entry is ignored.
                    capture.`$requestId` in list.mainIds -> AdminRoleForm(OrgAdminRole.MAIN)
                    existing != null -> AdminRoleForm(OrgAdminRole.SUB, existing.deptIds, existing.perms.toSet())
                    else -> AdminRoleForm(OrgAdminRole.NONE)
                }
                // The state is filled only while it is still null, so a form the user has already
                // edited is kept; the loaded value is returned either way.
                if (target.value == null) target.value = loaded
                loaded
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val target = `$dto` as () -> Unit
                val session = `$api` as AccountSession
                // If the delete throws, neither the toast nor the callback runs.
                session.orgAdmin.api.http.delete("/org-admin/departments/${capture.`$requestId`}")
                Toasts.show("已删除")
                target.invoke()
                Unit
            }
            5 -> {
                val target = `$dto` as CalendarSync
                val server = target.api.http.get("/calendar/events/${capture.`$requestId`}", ServerCalendarEvent.serializer(), emptyMap())
                // Branch 5 replaces the local event with the server's copy.
                target.overwrite(server)
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val ids = `$dto` as List<Long>
                val group = `$api` as GroupManager
                // Branch 6 posts a body of the form {"user_ids":[3,7]} and converts the returned
                // group to a model.
                val dto = (group.api as AppApi).http.post("/groups/${capture.`$requestId`}/members", kotlinx.serialization.json.JsonObject(mapOf("user_ids" to kotlinx.serialization.json.JsonArray(ids.map { kotlinx.serialization.json.JsonPrimitive(it) }))), ServerGroup.serializer(), true).toModel()
                val db = group.db as RoomImDatabase
                // The group row and its member rows are written in one transaction.
                db.transaction {
                    db.upsertServerGroups(listOf(dto))
                    // The member rows are fetched again on the next load.
                    db.groups.invalidateMembers(capture.`$requestId`)
                }
                Unit
            }
            7 -> {
                val pair = `$dto` as GroupManager
                val dto = (pair.api as AppApi).http.get("/groups/${capture.`$requestId`}", ServerGroup.serializer(), emptyMap()).toModel()
                (pair.db as RoomImDatabase).upsertServerGroups(listOf(dto))
                (pair.db as RoomImDatabase).groups.get(capture.`$requestId`) ?: dto
            }
            8 -> {
                val group = `$api` as GroupManager
                val me = `$dto` as String
                val member = (group.api as AppApi).http.put("/groups/${capture.`$requestId`}/members/me", buildJsonObject {
                    put("nickname", me)
                }, ServerGroupMember.serializer())
                val database = group.db as RoomImDatabase
                // Only the nickname of the member returned by the server is written, inside a
                // write on the GROUP table.
                database.write(RoomImDatabase.Table.GROUP, null) {
                    database.groupDao.updateMemberNickname(capture.`$requestId`, member.userId, member.nickname)
                }
                Unit
            }
            9 -> {
                val item = `$dto` as SendQueue
                // Branch 9 returns null when the message is missing or not FAILED; otherwise it
                // re-queues the message and returns its cid.
                val msg = item.db.messages.byLocalId(capture.`$requestId`) ?: return null
                if (msg.sendStatus != SendStatus.FAILED) return null
                // For example, an attachment whose url is empty goes back to the upload (uploadState
                // 1), while every other message gets 0.
                val needsUrl = msg.type in SendQueue.ATTACHMENT_TYPES && SendQueue.urlOf(msg).isEmpty()
                // The error and attempt count are reset, so the message is due at once.
                item.db.messages.update(msg.copy(sendStatus = SendStatus.PENDING, errorCode = 0, attempts = 0, uploadState = if (needsUrl) 1 else 0))
                msg.cid
            }
            10 -> {
                val msg = `$api` as MessageEntity
                // Messages known to the server are blanked in place; local-only ones are deleted.
                if (msg.msgSeq > 0) {
                    // The row is kept with status 3 and an empty JSON object as its body.
                    val patched = msg.copy(status = 3, content = "{}")
                    val database = `$dto` as RoomImDatabase
                    database.messageDao.update(patched)
                } else {
                    val database = `$dto` as RoomImDatabase
                    database.messageDao.deleteByLocalId(capture.`$requestId`)
                }
            }
            else -> {
                val pause = `$api` as RoomImDatabase
                val prunable = pause.messageDao.byLocalId(capture.`$requestId`)
                when (prunable) {
                    null -> false
                    else -> {
                        // A message that exists but has any status other than 1 returns false
                        // without a write.
                        if (prunable.status != 1) return@invoke false
                        val reason = `$dto` as String
                        // The write is scoped to the MESSAGE table and to this one cid.
                        pause.write(RoomImDatabase.Table.MESSAGE, setOf(prunable.cid)) {
                            pause.messageDao.markPaused(prunable.cid, reason)
                        }
                        true
                    }
                }
            }
        }
    }
}
