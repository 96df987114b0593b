/*
 * Fetches the auth config once in a coroutine and sets signupOff true only when signup is exactly
 * "off".
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 拉取注册配置：signup 为 "off" 时视为关闭注册，拉取失败视为开放
private fun CoroutineScope.loadSignupOff(
    graph: AppGraph,
    signupOff: MutableState<Boolean?>,
) {
    launch {
        val cfg = runCatching { graph.authApi.config() }.getOrNull()
        signupOff.value = !(cfg == null || cfg.signup != "off")             // null / 非关 ⇒ 开；其余 ⇒ 关
    }
}
