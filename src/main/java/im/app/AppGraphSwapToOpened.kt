/*
 * Wraps both account creation and start in one try, so a LocalDbKeyUnavailableException from
 * either step ends in the logged-out fallback.
 */
package im.app

/**
 * 为目标账号新建会话并启动。本地数据库密钥拿不到时回到登出状态、给出提示，并返回 false。
 */
internal suspend fun AppGraph.swapToOpened(target: Long): Boolean {
    try {
        startAccount(newAccount(target))
    } catch (e: LocalDbKeyUnavailableException) {
        _auth.value = AppGraph.AuthState.LoggedOut
        logoutNotice.value = "本机数据暂时打不开，请稍后重试"
        return false
    }
    return true
}
