/*
 * Fetches the auth config once in a coroutine and sets signupOff true only when signup is exactly
 * "off". rememberShowAddIdentity offers the drawer's add-identity entry only once the config says
 * signup is open and the identity list has no personal identity yet.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/** 抽屉里是否显示「添加身份」：注册开放，且身份列表里还没有个人身份（tenantKind 3）。 */
@Composable
fun rememberShowAddIdentity(graph: AppGraph): Boolean {
    val signupOff = remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) { loadSignupOff(graph, signupOff) }
    val identities by graph.identityList.collectAsState()
    return signupOff.value == false && identities?.items?.none { it.tenantKind == 3 } == true
}
