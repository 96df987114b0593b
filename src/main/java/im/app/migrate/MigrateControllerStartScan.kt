/*
 * Joins a peer from a scanned code and receives from it, keeping the connection's channel on the
 * controller before receive runs.
 */
package im.app.migrate

import im.app.AccountSession
import im.core.sync.migrate.MigrateCode
import im.core.sync.migrate.MigrateConnector
import kotlinx.coroutines.CoroutineScope

/**
 * 按扫到的迁移码连接对端并接收数据。
 */
suspend fun MigrateController.startScan(scope: CoroutineScope, code: MigrateCode, account: AccountSession) {
    _state.value = MigrateController.State.Connecting
    val identity = identity(account.userId, account.db)
    val conn = MigrateConnector.connect(code, identity, scope)
    channel = conn.channel
    receive(conn, account)
}
