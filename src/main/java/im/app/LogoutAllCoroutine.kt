/*
 * Removes every other saved account by id, using a snapshot of the ids, then logs out.
 */
package im.app

/**
 * 移除全部其他已保存账号，再退出当前账号。
 */
internal class LogoutAllCoroutine(private val graph: AppGraph) {
    suspend fun run() {
        for (uid in graph.others.current().items.map { it.accountId }) graph.others.remove(uid)
        graph.logout()
    }
}
