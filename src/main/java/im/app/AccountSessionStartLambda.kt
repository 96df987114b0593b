/*
 * Helpers for the account session, chat and settings screens: fetching missing group and peer data
 * for conversations, reloading assistant memories into Compose state, uploading a picked image as
 * a sticker, starting the deactivation code step, and saving user records. Each one is a private
 * suspend extension that writes its results into the state holders or stores it is given.
 */
package im.app

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.app.media.MediaFiles
import im.app.media.prepareImage
import im.app.ui.chat.ChatViewModel
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.User
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantMemoryList
import im.core.sync.SendChain
import im.data.network.ImHttp
import im.data.room.RoomImDatabase
import im.data.room.RoomImDatabase.Table
import im.data.room.UserEntity

import java.io.File

private suspend fun AccountSession.loadGroupsForConversations(convs: List<Conversation>) {
    // 只刷新本地没有且之前没请求过的群
    convs.asSequence()
        .filter { it.type == ConvType.GROUP && it.groupId > 0 }
        .map { it.groupId }
        .distinct()
        .filter { synchronized(requestedGroups) { requestedGroups.add(it) } }
        .toList()
        .filter { db.groups.get(it) == null }
        .forEach { groupId ->
            client.groups.refreshSoon(groupId, false)
        }
    // 补齐本批单聊会话对方的用户资料
    org.ensure(convs.asSequence().filter { it.type == ConvType.SINGLE }.map { it.peerId }.toList())
}

private suspend fun SendChain.loadAssistantMemories(
    items: SnapshotStateList<AssistantMemory>,
    unseen: MutableIntState,
    unseenState: MutableIntState,
    memoryOn: MutableState<Boolean?>,
    autoMemory: MutableState<Boolean?>,
) {
    val r = (scope as ImHttp).get("/assistant/memories", AssistantMemoryList.serializer(), emptyMap())
    // The server list replaces the local items entirely rather than merging with them.
    items.clear()
    items.addAll(r.items)
    // 第一个计数为 0 时才用服务端的未读数
    if (unseen.intValue == 0) unseenState.intValue = r.unseen
    memoryOn.value = r.memoryOn
    autoMemory.value = r.autoMemory
}

/**
 * Returns a message for the user rather than throwing on size rejection; the finally block deletes
 * both temporary files on every path, including the early return and upload failures.
 */
internal suspend fun ChatViewModel.uploadImageSticker(uri: Uri): String {
    val picked = media.prepareImage(uri, true)
    val original = File(picked.path)
    val thumb = File("${picked.path}.thumb.jpg")
    try {
        // 降级过的图或超过 5MB 的图不能作为表情
        if (picked.downgraded || picked.size > 5 * 1024 * 1024)
            return "表情不能超过 5 MB"
        val thumbUrl = uploadImage(thumb, "image/jpeg")
        // The original's MIME type comes from its file name, while the thumbnail is always sent as
        // JPEG.
        val fileUrl = uploadImage(original, MediaFiles.mimeOfName(original.name))
        val added = account.stickers.add(
            fileUrl, thumbUrl, picked.width, picked.height, picked.size
        )
        return if (added.added) "已添加" else "已经添加过了"
    } finally {
        original.delete()
        thumb.delete()
    }
}

private suspend fun AppGraph.startDeactivateCountdown(
    seconds: MutableIntState,
    timestamp: MutableLongState,
    code: MutableState<String>,
    state: MutableIntState,
) {
    // 发送验证码后清空输入并进入第二步
    seconds.intValue = authApi.sendDeactivateCode()
    // Records the send time next to the returned seconds.
    timestamp.longValue = System.currentTimeMillis()
    code.value = ""
    state.intValue = 2
}

private suspend fun RoomImDatabase.syncUsers(users: List<User>) {
    // 分批查询已有用户 每批 900 个 id
    val rows = users.map { UserEntity.fromModel(it) }
    // Ids are looked up in batches, so 2000 ids become three queries of 900, 900 and 200.
    val old = rows.map { it.userId }.distinct().chunked(900)
        .flatMap { ids -> orgDao.users(ids) }
        .associateBy { it.userId }
    // Users with no stored row compare against null, so they count as changed and get inserted.
    val changed = rows.filter { old[it.userId] != it }
    if (changed.isEmpty()) return
    // 只写入有变化的用户
    write(Table.ORG, changed.mapTo(HashSet()) { it.userId }) { orgDao.upsertUsers(changed) }
}
