/*
 * Route openers bound to one chat or group id: the stored id forms the path prefix, and the
 * invoked argument completes the route passed to TapNav.open.
 */
package im.app

class ChatRouteOpener(
    private val nav: TapNav,
    private val id: Long,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        nav.open("chat/$id/history/$p1")
    }
}

class ChatRouteOpener2(
    private val nav: TapNav,
    private val id: Long,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        nav.open("chat/$id/history-sender/$p1")
    }
}

class ChatRouteOpener3(
    private val nav: TapNav,
    private val id: Long,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // The Boolean renders as true or false in the transfer parameter, while admins is always
        // false.
        nav.open("group/$id/members?transfer=$p1&admins=false")
    }
}
