/*
 * Handles a tap on a card button by dispatching on the ordinal of its tap kind: it opens the
 * button's URL through a browse intent, starts an app-open coroutine, does nothing, or shows an
 * upgrade-required toast. The handler is itself a (CardButton) -> Unit, so it can be passed
 * directly as a click callback. The shared openingApps key set blocks a second open of the same
 * app id until the launched coroutine ends.
 */
package im.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context

import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.core.presentation.CardButton
import im.core.presentation.InFlightKeys

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CardButtonTapHandler(
    private val context: Context,
    private val openingApps: InFlightKeys,
    private val scope: CoroutineScope,
    private val media: MediaFiles,
    private val account: AccountSession,
    private val openApp: (AccountSession, CardButton) -> Unit,
) : (CardButton) -> Unit {
    // Branches follow the declaration order of the tap kinds.
    override operator fun invoke(button: CardButton) {
        when (button.tap.ordinal) {
            // ActivityNotFoundException must be caught before the general Exception, because it is
            // a subclass; the second catch turns any other failure in building or starting the
            // intent into a toast.
            0 -> try {
                start(context, media.browseIntent(button.url))
            } catch (_: ActivityNotFoundException) {
                Toasts.show("没有可以打开链接的应用")
            } catch (_: Exception) {
                Toasts.show("打开链接失败")
            }
            1 -> {
                // Only one open request per app id may be in flight at a time.
                if (openingApps.keys.add(button.appId)) {
                    val session = account
                    scope.launch {
                        try {
                            openApp(session, button)
                        } finally {
                            // Running in finally frees the app id on success, failure or
                            // cancellation; without it, a failed open would block that app for
                            // good.
                            openingApps.keys.remove(button.appId)
                        }
                    }
                }
            }
            // Tap kinds 2 and 3 do nothing on tap.
            2, 3 -> Unit
            4 -> Toasts.show("该操作需要升级客户端")
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
