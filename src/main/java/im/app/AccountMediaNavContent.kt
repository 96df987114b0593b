/*
 * Shows one of three media viewers for an account, chosen by classId, with its input read from the
 * back-stack entry's arguments. 0 opens the image viewer by local id, 1 a single image by "url",
 * and any other value a single video by "content". Each branch wraps the navigation actions in
 * remembered lambdas, so the screen gets the same callback instances across recompositions. Back
 * pops the NavHostController, user taps go to openUser, and web and group links open through go.
 */
package im.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.chat.ImageViewerScreen
import im.app.ui.chat.SingleImageViewerScreen
import im.app.ui.chat.SingleVideoViewerScreen

/** ImageViewer / SingleImage / SingleVideo：Viewer 参数在 [invoke] 内计算。 */
internal class AccountMediaNavContent(
    private val classId: Int,
    private val app: ImApplication,
    private val account: AccountSession,
    private val entry: NavBackStackEntry,
    private val nav: NavHostController,
    private val openUser: (Long) -> Unit,
    private val go: TapNav,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                // The !! throws if the entry has no argument bundle, and getLong gives 0 when
                // "localId" is absent.
                val localId = entry.arguments!!.getLong("localId")
                // Keyed on nav, so the lambda is rebuilt only when the controller instance
                // changes.
                val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                val onOpenUser: (String) -> Unit = remember(openUser) { { openUser(it.toLongOrNull() ?: 0L) } }
                val onOpenWeb: (String) -> Unit = remember(go) { { go.open("web?url=${Uri.encode(it)}") } }
                val onOpenGroup: (String) -> Unit = remember(go) { { go.open("group-join/$it") } }
                ImageViewerScreen(app, account, localId, onBack, onOpenUser, onOpenWeb, onOpenGroup)
            }

            1 -> {
                val url = entry.arguments!!.getString("url") ?: ""
                val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                val onOpenUser: (String) -> Unit = remember(openUser) { { openUser(it.toLongOrNull() ?: 0L) } }
                val onOpenWeb: (String) -> Unit = remember(go) { { go.open("web?url=${Uri.encode(it)}") } }
                val onOpenGroup: (String) -> Unit = remember(go) { { go.open("group-join/$it") } }
                SingleImageViewerScreen(app, account, url, onBack, onOpenUser, onOpenWeb, onOpenGroup)
            }

            else -> {
                // Any classId besides 0 and 1, including negatives, lands here, and the video
                // address comes from "content" rather than "url".
                val url = entry.arguments!!.getString("content") ?: ""
                val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                val onOpenUser: (String) -> Unit = remember(openUser) { { openUser(it.toLongOrNull() ?: 0L) } }
                val onOpenWeb: (String) -> Unit = remember(go) { { go.open("web?url=${Uri.encode(it)}") } }
                val onOpenGroup: (String) -> Unit = remember(go) { { go.open("group-join/$it") } }
                SingleVideoViewerScreen(app, account, url, onBack, onOpenUser, onOpenWeb, onOpenGroup)
            }
        }
    }
}
