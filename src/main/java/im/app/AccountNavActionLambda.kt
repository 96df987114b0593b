/*
 * When invoked, picks one route by classId, fills in the stored id, and opens it through nav.
 */
package im.app

import android.net.Uri

internal class AccountNavActionLambda(
    private val nav: TapNav,
    private val id: Long,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Values 0 through 4 map to fixed routes; any other value falls back to Routes.report.
        when (classId) {
            0 -> nav.open("chat/$id/search?q=${Uri.encode("")}")
            1 -> nav.open("pick/INVITE?gid=$id")
            2 -> nav.open("group/$id/members?transfer=false&admins=true")
            3 -> nav.open("group/$id/notice")
            4 -> nav.open("group/$id/qrcode")
            else -> nav.open(Routes.report(2, gid = id))
        }
    }
}
