/*
 * Runs the sending side of a migration: connects from a scanned code, lets the user pick
 * conversations, then plans and streams them, mirroring every stage into _state.
 */
package im.app.migrate

import im.core.model.ConvType
import im.core.sync.migrate.MigrateCode
import im.core.sync.migrate.MigrateException
import im.core.sync.migrate.MigrateFailure
import im.core.sync.migrate.MigrateOptions
import im.core.sync.migrate.MigrateSender
import im.core.sync.migrate.MigrateConnector
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按扫到的迁移码连接对端：列出候选会话 → 等用户确认 → 准备 plan → 发送。
 */
suspend fun MigrateController.send(scope: CoroutineScope, code: MigrateCode, db: RoomImDatabase) {
    _state.value = MigrateController.State.Connecting
    val identity = identity(code.uid, db)
    val conn = MigrateConnector.connect(code, identity, scope)
    channel = conn.channel
    val sender = MigrateSender(db)

    // Only the conversation load runs on the IO dispatcher; the name lookups below stay on the
    // caller's context.
    val convList = withContext(Dispatchers.IO) { sender.candidates() }
    val options = convList.map { c ->
        val name = when (c.type) {
            ConvType.SINGLE -> {
                val u = db.org.user(c.peerId)
                // A missing or blank user name falls back to a label built from the conversation
                // id, so cid 42 shows as "聊天 42".
                u?.name?.ifBlank { null } ?: "聊天 ${c.cid}"
            }
            ConvType.GROUP -> {
                val g = db.groups.get(c.groupId)
                g?.name?.ifBlank { null } ?: "群聊"
            }
        }
        MigrateController.ConvOption(c.cid, name, c.lastMsgTs)
    }
    val job = CompletableDeferred<MigrateOptions?>()
    // Stored before Confirm is published so that whatever answers the prompt can always find this
    // deferred.
    confirmation = job
    _state.value = MigrateController.State.Confirm(conn.peerName, options)
    // null 表示用户取消
    val selected = job.await() ?: throw MigrateException(MigrateFailure.CANCEL, "cancelled", null)

    _state.value = MigrateController.State.Preparing
    val plan = sender.plan(selected)
    val r = sender.run(conn.channel, plan) { p ->
        convDone = p.convDone
        _state.value = MigrateController.State.Running(p)
    }
    _state.value = MigrateController.State.Done(r.convs, r.msgs)
}
