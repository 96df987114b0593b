/*
 * Hands a migrate code to MigrateController.send using the database an open account session
 * already holds.
 */
package im.app.migrate

import im.app.AccountSession
import im.core.sync.migrate.MigrateCode
import kotlinx.coroutines.coroutineScope

/** 已有可用账号时：直接用账号已打开的数据库调用 [MigrateController.send]。 */
suspend fun MigrateController.startScanStep2(code: MigrateCode, session: AccountSession) = coroutineScope {
    this@startScanStep2.send(this, code, session.db)
}
