/*
 * Opens the database for the code's uid on the IO dispatcher, sends the migrate code through it,
 * and always closes it afterwards.
 */
package im.app.migrate

import im.data.room.RoomImDatabase
import im.core.sync.migrate.MigrateCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 没有可用账号时：在 IO 线程按 uid 打开数据库再发送，无论成败最后都关闭该数据库。
 */
suspend fun MigrateController.startScanTask(code: MigrateCode) = coroutineScope {
    val db = withContext(Dispatchers.IO) {
        val graph = this@startScanTask.graph
        val serverHash = graph.serverHash
        val userId = code.uid
        val dbKey = graph.dbKeyOf(userId)
        RoomImDatabase.openOrRebuild(this@startScanTask.context, serverHash, userId, dbKey).db
    }
    try {
        this@startScanTask.send(this, code, db)
    } finally {
        // NonCancellable lets the close run even after the scope is cancelled, and runCatching
        // keeps a close failure from replacing the send's result or exception.
        withContext(NonCancellable + Dispatchers.IO) { runCatching { db.close() } }
    }
}
