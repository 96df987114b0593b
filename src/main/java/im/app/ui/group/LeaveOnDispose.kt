/*
 * Runs when the screen's disposable effect ends. It first marks the page as gone, so later
 * joinRoom results won't open a chat. Then, if a room id is still pending, it posts a leave for
 * it.
 */
package im.app.ui.group

import androidx.compose.runtime.DisposableEffectResult
import im.app.AccountSession
import im.data.network.AppApi
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * 页面关闭时：标记页面已不在；若还挂着未进的房，就在账号的作用域里发退出请求，
 * 出错也不管，不等它返回。
 */
internal class LeaveOnDispose(
    private val alive: BooleanArray,
    private val pending: Array<String?>,
    private val account: AccountSession,
    private val api: AppApi
) : DisposableEffectResult {
    override fun dispose() {
        alive[0] = false
        pending[0]?.let { id ->
            account.scope.launch {
                runCatching {
                    api.http.post("/groups/nearby/$id/leave", null, JsonElement.serializer(), true)
                }
            }
        }
    }
}
