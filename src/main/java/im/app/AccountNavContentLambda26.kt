/*
 * Turns an id and a string into a navigation step on the held NavHostController, with classId
 * choosing which step. Branch 0 builds a chat route with an "at" query, and branch 5 builds a
 * web-login path. The remaining branches hand the pair to AppProcess.navigateToApp, and branch 6
 * also passes an options block. Arguments are cast without checks, and every branch returns Unit.
 */
package im.app

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

// Navigation callbacks taking an id and a string, picked by classId.
internal class AccountNavContentLambda26(
    val controller: NavHostController,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p0: Any?, p1: Any?): Any? =
        when (classId) {
            0 -> run {
                    val chatId: Long = p0 as Long
                    val at: Long = p1 as Long
                    // The values are interpolated as they are. For example, chatId 42 and at 7
                    // give "chat/42?at=7".
                    controller.navigate("chat/$chatId?at=$at")
                    Unit
                }
            1 -> run {
                    val accountId: Long = p0 as Long
                    val path: String = p1 as String
                    controller.navigateToApp(accountId, path)
                    Unit
                }
            2 -> run {
                    val accountId: Long = p0 as Long
                    val path: String = p1 as String
                    controller.navigateToApp(accountId, path)
                    Unit
                }
            3 -> run {
                    val accountId: Long = p0 as Long
                    val path: String = p1 as String
                    controller.navigateToApp(accountId, path)
                    Unit
                }
            4 -> run {
                    val accountId: Long = p0 as Long
                    val path: String = p1 as String
                    controller.navigateToApp(accountId, path)
                    Unit
                }
            5 -> run {
                    val account: Long = p0 as Long
                    val code: String = p1 as String
                    // For example, account 5 and code "ab" navigate to "web-login/5/ab", with
                    // AccountNavLambda76(28) supplying the options.
                    controller.navigate("web-login/$account/$code", AccountNavLambda76(28) as NavOptionsBuilder.() -> Unit)
                    Unit
                }
            6 -> run {
                    val accountId: Long = p0 as Long
                    val path: String = p1 as String
                    // This is the only navigateToApp call that passes an extra block,
                    // AccountNavLambda76(29).
                    controller.navigateToApp(accountId, path, AccountNavLambda76(29) as NavOptionsBuilder.() -> Unit)
                    Unit
                }
            else -> run {
                    val account: Long = p0 as Long
                    val path: String = p1 as String
                    controller.navigateToApp(account, path)
                    Unit
                }
        }
}
