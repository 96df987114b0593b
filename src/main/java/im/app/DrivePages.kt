/*
 * Route wrappers of the drive and assistant part for AccountNavGraph: each reads its route's
 * arguments and calls the part's screen. The drive pages provide the DriveNav that the drive
 * screens read from LocalDriveNav, built on the navigation controller.
 */
package im.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.assistant.AssistantAppsScreen
import im.app.ui.assistant.AssistantHistoryScreen
import im.app.ui.assistant.AssistantMemoryScreen
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.AssistantScreen
import im.app.ui.assistant.AssistantTasksScreen
import im.app.ui.assistant.AssistantUsageScreen
import im.app.ui.drive.DriveAclScreen
import im.app.ui.drive.DriveChangesScreen
import im.app.ui.drive.DriveFolderScreen
import im.app.ui.drive.DriveListScreen
import im.app.ui.drive.DriveNav
import im.app.ui.drive.DrivePickFilesScreen
import im.app.ui.drive.DrivePickFolderScreen
import im.app.ui.drive.DriveTransfersScreen
import im.app.ui.drive.DriveTrashScreen
import im.app.ui.drive.DriveVersionsScreen
import im.app.ui.drive.LocalDriveNav
import im.core.protocol.AssistantCite

/** The drive routes behind each DriveNav callback. */
internal fun driveNav(nav: NavHostController): DriveNav = DriveNav(
    { node -> nav.navigate("drive/folder/${node.nodeId}") },
    { id -> nav.navigate("drive/folder/$id") },
    { kind -> nav.navigate("drive/list/$kind") },
    { nav.navigate("drive/transfers") },
    { space -> nav.navigate("drive/trash/$space") },
    { id -> nav.navigate("drive/versions/$id") },
    { id -> nav.navigate("drive/changes/$id") },
    { id -> nav.navigate("drive/acl/$id") },
    { space -> nav.navigate("drive/acl/0?space=$space") },
    { mode, ids, url, name ->
        nav.navigate("drive/pick-folder?mode=$mode&ids=${ids.joinToString(",")}&url=${Uri.encode(url)}&name=${Uri.encode(name)}")
    },
    { cid -> nav.navigate("drive/pick-files/$cid") },
)

@Composable
internal fun DrivePage(navController: NavHostController, content: @Composable () -> Unit) {
    // The DriveNav is remembered per navController, so it is rebuilt only when the controller
    // changes. Screens inside content read it through LocalDriveNav.
    CompositionLocalProvider(LocalDriveNav provides remember(navController) { driveNav(navController) }, content = content)
}

/**
 * Same as the contacts helper, but on a non-null entry. A missing bundle or key gives 0L.
 */
private fun NavBackStackEntry.long(name: String): Long = arguments?.getLong(name) ?: 0L

@Composable
fun DriveFolderPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // Only the folder and list pages are wrapped in DrivePage. The drive pages below compose their
    // screens without providing LocalDriveNav.
    DrivePage(navController) { DriveFolderScreen(session, b.long("id")) { navController.popBackStack() } }
}

@Composable
fun DriveListPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // The kind argument is "" when absent.
    DrivePage(navController) { DriveListScreen(session, b.arguments?.getString("kind").orEmpty()) { navController.popBackStack() } }
}

@Composable
fun DriveTransfersPage(session: AccountSession, navController: NavHostController) {
    DriveTransfersScreen(session) { navController.popBackStack() }
}

@Composable
fun DriveTrashPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    DriveTrashScreen(session, b.long("space")) { navController.popBackStack() }
}

@Composable
fun DriveVersionsPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    DriveVersionsScreen(session, b.long("id")) { navController.popBackStack() }
}

@Composable
fun DriveChangesPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    DriveChangesScreen(session, b.long("id")) { navController.popBackStack() }
}

@Composable
fun DriveAclPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // Both ids default to 0. driveNav builds the space-wide form as "drive/acl/0?space=<space>",
    // so there id is 0 and space is set.
    DriveAclScreen(session, b.long("id"), b.long("space")) { navController.popBackStack() }
}

@Composable
fun DrivePickFolderPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    val a = b.arguments
    val ids = ArrayList<Long>()
    // The comma list is parsed leniently, so "3,x,,7" gives [3, 7]. A missing argument splits to
    // [""], which yields an empty list.
    a?.getString("ids").orEmpty().split(',').mapNotNullTo(ids) { it.toLongOrNull() }
    // The mode, url and name arguments fall back to "" when missing. The url and name were encoded
    // by driveNav and arrive here as plain argument values.
    DrivePickFolderScreen(
        session, a?.getString("mode").orEmpty(), ids, a?.getString("url").orEmpty(), a?.getString("name").orEmpty(),
    ) { navController.popBackStack() }
}

@Composable
fun DrivePickFilesPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    DrivePickFilesScreen(session, b.long("cid")) { navController.popBackStack() }
}

@Composable
fun AIAssistantPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onMenu: () -> Unit,
    tapNav: TapNav,
    backStackEntry: NavBackStackEntry,
) {
    // -1 means no pending request to open another session.
    val open = remember { mutableLongStateOf(-1L) }
    // The nav is rebuilt only when navController, tapNav or onMenu change. The cite callback opens
    // a chat at msgSeq only for an AssistantCite with cid > 0 and ignores anything else. The url
    // callback wraps the encoded url in the "web" route, and the last callback does nothing.
    val nav = remember(navController, tapNav, onMenu) {
        AssistantPageNav(
            onMenu,
            { tapNav.open("assistant/tasks") },
            { id -> tapNav.open("assistant/memory?focus=$id") },
            { tapNav.open("assistant/usage") },
            { tapNav.open("assistant/apps") },
            { cite -> (cite as? AssistantCite)?.takeIf { it.cid > 0L }?.let { tapNav.open("chat/${it.cid}?at=${it.msgSeq}") } },
            { url -> tapNav.open("web?url=${Uri.encode(url)}") },
            { },
        )
    }
    // The session id comes from "sid", or is 0 when absent. The screen receives the pending open
    // value together with a callback that resets it to -1.
    AssistantScreen(
        app, session, backStackEntry.arguments?.getLong("sid") ?: 0L, open.longValue, { open.longValue = -1L }, nav,
    ) { navController.popBackStack() }
}

@Composable
fun ConversationListScreen(session: AccountSession, navController: NavHostController, onHistory: (String) -> Unit) {
    // A null session id from the screen is reported to onHistory as "0", while sid 42 gives "42".
    // The refresh callback calls session.assistant.recheck().
    AssistantHistoryScreen(session, { navController.popBackStack() }, { session.assistant.recheck() }) { sid -> onHistory("${sid ?: 0L}") }
}

@Composable
fun TodoListPage(session: AccountSession, navController: NavHostController, onHistory: (String) -> Unit) {
    AssistantTasksScreen(session, { navController.popBackStack() }, { session.assistant.recheck() }) { sid -> onHistory("${sid ?: 0L}") }
}

@Composable
fun MemoryListPage(session: AccountSession, navController: NavHostController, onHistory: (String) -> Unit) {
    // The focus is read once, on first composition, from whatever entry is current at that moment.
    // Later recompositions keep that value, and it is 0 when absent.
    val focus = remember { navController.currentBackStackEntry?.arguments?.getLong("focus") ?: 0L }
    AssistantMemoryScreen(session, focus, { navController.popBackStack() }, { session.assistant.recheck() }) { sid -> onHistory("${sid ?: 0L}") }
}

@Composable
fun UsagePage(session: AccountSession, navController: NavHostController) {
    // Only back and recheck are bound here, and the apps page below is built the same way.
    AssistantUsageScreen(session, { navController.popBackStack() }) { session.assistant.recheck() }
}

@Composable
fun AssistantAppsPage(session: AccountSession, navController: NavHostController) {
    AssistantAppsScreen(session, { navController.popBackStack() }) { session.assistant.recheck() }
}
