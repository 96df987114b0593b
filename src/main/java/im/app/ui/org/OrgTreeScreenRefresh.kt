package im.app.ui.org

import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope

// 刷新组织管理数据
internal fun refreshOrgAdmin(account: AccountSession): suspend CoroutineScope.() -> Unit = {
    account.orgAdmin.refresh()
}
