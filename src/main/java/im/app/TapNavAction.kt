/*
 * Maps a numeric tap code to a fixed navigation route and opens it through TapNav when invoked, so
 * a plain zero-argument function can serve as a tap handler.
 */
package im.app

/**
 * Several codes share a route: 0 and 20 open scan, 6 and 24 the phone screen, and 7 and 25 the
 * password screen.
 */
internal class TapNavAction(
    private val nav: TapNav,
    private val kind: kotlin.Int,
) : kotlin.Function0<kotlin.Unit> {
    override operator fun invoke() {
        // Any code outside 0 to 28, negatives included, falls to the else branch and opens account
        // invites, the same as code 26.
        when (kind) {
            0 -> nav.open("scan")
            1 -> nav.open("me/feedback-list")
            2 -> nav.open("assistant/history")
            3 -> nav.open("assistant/tasks")
            4 -> nav.open("assistant/usage")
            5 -> nav.open("assistant/apps")
            6 -> nav.open("me/phone")
            7 -> nav.open("me/password")
            8 -> nav.open("me/login-devices")
            9 -> nav.open("me/deactivate")
            10 -> nav.open("me/privacy")
            11 -> nav.open("me/account-tags")
            12 -> nav.open("me/migrate")
            13 -> nav.open("me/storage")
            14 -> nav.open("me/switch-account")
            15 -> nav.open("me/notifications")
            16 -> nav.open("me/font-size")
            17 -> nav.open("me/appearance")
            18 -> nav.open("me/update-history")
            19 -> nav.open("me/storage/chat-files")
            20 -> nav.open("scan")
            21 -> nav.open("me/block-list")
            22 -> nav.open("me/qr")
            23 -> nav.open("me/im-id")
            24 -> nav.open("me/phone")
            25 -> nav.open("me/password")
            26 -> nav.open("me/account-invites")
            27 -> nav.open("chat/quick-phrases")
            28 -> nav.open("calendar/location")
            else -> nav.open("me/account-invites")
        }
    }
}
