/*
 * These route wrappers serve the home search and the app notifications. Each hands its screen a
 * popBackStack back action and turns the screen's open callbacks into routes opened through
 * tapNav. Free text is escaped with Uri.encode before it goes into a query.
 */
package im.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import im.app.ui.conversations.AppNotifyScreen
import im.app.ui.conversations.SearchScreen

/** The home page's search ("search"): people open their profile, conversations open at a hit. */
@Composable
fun SearchPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onItem: (String) -> Unit,
    onSelect: (String) -> Unit,
    tapNav: TapNav,
) {
    SearchScreen(
        session,
        onBack = { navController.popBackStack() },
        openChat = { cid, seq -> tapNav.open(if (seq > 0) "chat/$cid?at=$seq" else "chat/$cid") },
        openProfile = { uid -> tapNav.open("profile/$uid") },
        openHistory = { cid, q -> tapNav.open("chat/$cid/search?q=${Uri.encode(q)}") },
    )
}

/** The app notifications ("app-notify"). */
@Composable
fun AppNotifyPage(app: ImApplication, session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    AppNotifyScreen(
        app, session,
        onBack = { navController.popBackStack() },
        openAppHome = { appId -> tapNav.open("app/$appId?path=") },
        openApp = { appId, path -> tapNav.open("app/$appId?path=${Uri.encode(path)}") },
        openAccountInvites = { tapNav.open("me/account-invites") },
    )
}
