/*
 * Lists the local accounts whose database for the current server can be opened, reading each
 * user's name, avatar and conversation count. The work runs on Dispatchers.Default, and each
 * database is closed before the next is opened.
 */
package im.app.migrate

import im.data.room.RoomImDatabase
import im.app.LocalDbKeyUnavailableException
import im.core.model.ImLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 供发送端选择的本地账号:扫描 `im_<serverHash>_<selfId>.db` 库、取名字、头像与会话数
 * (打不开的跳过;带 .corrupt 标记的跳过)。
 */
internal suspend fun MigrateController.localAccounts(): List<MigrateController.LocalAccount> = withContext(Dispatchers.Default) {
    // Only the parent directory of this path is used; if it has none, the list is empty.
    val dir = context.getDatabasePath("x").parentFile ?: return@withContext emptyList()
    val serverHash = graph.serverHash
    val regex = Regex("^im_" + Regex.escape(serverHash) + "_(\\d+)\\.db$")
    val files = dir.listFiles().orEmpty()
    // Names that don't match, or whose number overflows a Long, are dropped; e.g.
    // im_<serverHash>_42.db yields id 42.
    files.mapNotNull { f -> val id = regex.find(f.name)?.groupValues?.get(1)?.toLongOrNull() ?: return@mapNotNull null
        id to f }
        .filter { !File(it.second.path + ".corrupt").exists() }   // 已判坏库的跳过
        .mapNotNull { (id, _) -> try {
            val d = RoomImDatabase.openOrRebuild(context, graph.serverHash, id, graph.dbKeyOf(id)).db
            try { val u = d.org.user(id); MigrateController.LocalAccount(id, u?.name ?: "", u?.avatar ?: "", d.conversations.all().size) }
            finally { d.close() }
        } catch (e: LocalDbKeyUnavailableException) { throw e  // 密钥暂不可用不算坏库,上抛
        } catch (e: Exception) { ImLog.w("Migrate", "cannot read local account $id", e); null } }
}
