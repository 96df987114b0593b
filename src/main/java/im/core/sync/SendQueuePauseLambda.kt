/*
 * Private suspend helpers, each wrapping one step of work: a network call, a Room write or a state
 * update, often followed by a Compose state change or a toast. Network helpers take their client
 * from the caller, either an AppApi or SendChain.scope cast to ImHttp. They change local lists
 * only after the remote call returns, so a thrown error leaves those lists as they were. Database
 * helpers read a row, write back a changed copy, and keep no state of their own.
 */
package im.core.sync

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.app.AccountSession
import im.app.AppGraph
import im.app.media.MediaException
import im.app.ui.chat.ChatViewModel
import im.app.ui.components.Toasts
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.OrgAddResult
import im.core.model.OrgNewMember
import im.core.presentation.CertController
import im.core.presentation.CertSlot
import im.core.presentation.MemberForm
import im.core.presentation.Stickers
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.CreatedGroup
import im.core.protocol.ServerConversation
import im.core.protocol.ServerMessage
import im.core.sync.drive.DriveTransfers
import im.core.sync.migrate.MigrateReceiver
import im.data.network.AppApi
import im.data.network.GroupEntryApi
import im.data.network.ImHttp
import im.data.room.KvEntity
import im.data.room.MessageEntity
import im.data.room.RoomImDatabase

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [SendQueue] 及相关组件使用的挂起逻辑。
 */
internal object SendQueuePauseLambda {

    private suspend fun nearbyRooms(
        api: AppApi,
        token: String,
        coord: Pair<Double, Double>,
    ): GroupEntryApi.Room {
        // The token and the coordinate pair (first is latitude, second is longitude) go in one
        // JSON body, and the reply is decoded as a single Room.
        val body = buildJsonObject {
            put("code", token)
            put("latitude", coord.first)
            put("longitude", coord.second)
        }
        return api.http.post("/groups/nearby", body, GroupEntryApi.Room.serializer(), true)
    }

    // 清零已有重试次数的待发消息
    private suspend fun resendPendingMessages(messages: SendQueue) {
        messages.db.messages.pending()
            .filter { it.attempts != 0 }
            .forEach { stuck ->
                messages.db.messages.update(
                    stuck.copy(
                        attempts = 0,
                    )
                )
            }
    }

    /**
     * The toast text comes from the result's added flag, so a sticker that was already added gets
     * a message instead of an error.
     */
    private suspend fun ChatViewModel(viewModel: ChatViewModel, source: Stickers.Source): String =
        if (viewModel.account.stickers.add(source.url, source.thumbUrl, source.width, source.height, source.size).added) "已添加" else "已经添加过了"

    private suspend fun guarded(viewModel: ChatViewModel, expression: String, block: suspend () -> Unit) {
        // Cancellation is rethrown so it still propagates. A MediaException shows its own message,
        // and any other Exception is logged at level W and then shows expression as the notice.
        try { block() } catch (e: CancellationException) { throw e } catch (e: MediaException) { viewModel.notice.setValue(e.message) } catch (e: Exception) { ImLog.sink.log('W', "ChatViewModel", expression, e); viewModel.notice.setValue(expression) }
    }

    private suspend fun ChatViewModel(viewModel: ChatViewModel, uri: Uri, cid: Ref.LongRef) {
        // cid.element is read when this runs, so the file goes to whatever id the shared Ref holds
        // at that moment.
        viewModel.sendLocalFile(uri, cid.element)
    }

    private suspend fun attachCert(certController: CertController, entitled: CertSlot, left: Uri) =
        certController.attach(entitled, left)

    private suspend fun AppGraph.login(authSetup: String, list: MutableState<String>) {
        // Forwards to the two-string login with the state's current value.
        login(authSetup, list.value)
    }

    private suspend fun addOrgMember(orgAdmin: AccountSession, out: MutableState<MemberForm>, oauthStart: () -> Unit) {
        val f = out.value
        // Name and phone are trimmed and an empty password becomes null. Each result gets its own
        // toast, and oauthStart runs only if addMember returns.
        when (orgAdmin.orgAdmin.api.addMember(OrgNewMember(mainDeptId = f.mainDeptId, name = f.name.trim(), phone = f.phone.trim(), password = f.password.ifEmpty { null }, deptIds = f.deptIds))) {
            is OrgAddResult.Created -> Toasts.show("已添加")
            is OrgAddResult.Invited -> Toasts.show("这个号码已有账号，已发出加入邀请，他接受后才会成为成员")
        }
        oauthStart()
    }

    private suspend fun createGroup(groups: GroupManager, create: suspend () -> CreatedGroup): Long {
        // The order matters: the create call first, then the local rows in one transaction, then
        // the sync step; the new cid is returned.
        val created = create()
        groups.db.transaction { groups.db.upsertServerGroups(listOf(created.group.toModel())) }
        groups.sync.applyRemoteConversation(created.conversation)
        return created.conversation.cid
    }

    private suspend fun putPageBlocks(pageBlocks: PageBlockSync, block: String, dismissed: Set<String>) {
        pageBlocks.db.kv.put("page_blocks", block)
        // page_blocks is always written. The dismissed set is saved as a JSON string array, e.g.
        // {"a"} becomes ["a"], only when it differs from _dismissed.
        if (dismissed != pageBlocks._dismissed.value) pageBlocks.db.kv.put("page_blocks_dismissed", JsonArray(dismissed.map { JsonPrimitive(it) }).toString())
    }

    private suspend fun trackRecord(queue: SendQueue, message: Message): Long {
        // An id of 0 means a new row, which is inserted, and the generated id is used; otherwise
        // the row is updated and keeps its id. Tracking happens only after the write returns.
        val id = queue.db.atomicWrite(RoomImDatabase.Table.MESSAGE, setOf(message.cid)) {
            if (message.localId == 0L) queue.db.messages.insert(message) else { queue.db.messages.update(message); message.localId }
        }
        queue.trackRecord(id); return id
    }

    // 把状态为 2 的传输改回状态 1
    private suspend fun DriveTransfers.refresh() {
        db.driveTransfers.all().filter { it.state == 2 }.forEach {
            // Each matching row also gets a fresh updatedMs.
            db.driveTransfers.upsert(it.copy(state = 1, updatedAt = System.currentTimeMillis()))
        }
    }

    private suspend fun normalizeRoute(repo: OrgRepository, event: MigrateReceiver.Incoming, compose: String) {
        val current = (repo.db as RoomImDatabase).messages.bySeq(event.cid, event.seq)
        // compose replaces localPath only when the path is empty or is not an existing file; a
        // missing row is ignored.
        if (current != null && (current.localPath.isEmpty() || !File(current.localPath).isFile))
            (repo.db as RoomImDatabase).messages.update(current.copy(localPath = compose))
    }

    private suspend fun putKv(db: RoomImDatabase, key: String, value: String) {
        db.kvDao.insert(KvEntity(key, value))
    }

    private suspend fun updateMessageEntity(db: RoomImDatabase, message: MessageEntity, local: String) = with(message) {
        // Only the bit with value 2 is cleared from localFlags, so flags 7 become 5.
        db.messageDao.update(copy(localPath = local, localFlags = localFlags and 2.inv()))
    }

    private suspend fun <T> runPreservingScope(tx: RoomImDatabase.Tx, body: suspend () -> T, result: Ref.BooleanRef): T {
        val value = withContext(tx) {
            body()
        }
        // The flag is set only when body returns normally; a throw leaves it unchanged and
        // propagates.
        result.element = true
        return value
    }
}
