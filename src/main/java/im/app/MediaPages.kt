/*
 * Route wrappers of the media, call and meeting part for AccountNavGraph: each reads its route's
 * arguments and calls the part's screen with callbacks that navigate to the other routes.
 */
package im.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.FilePreviewScreen
import im.app.ui.meeting.MeetingCreateScreen
import im.app.ui.meeting.MeetingDetailScreen
import im.app.ui.meeting.MeetingJoinScreen
import im.app.ui.meeting.MeetingsScreen

/**
 * Meeting and event ids go into the path unchanged. Scheduling opens the calendar editor for a new
 * event, with id 0 and day 0. CalendarEditPage reads book=1 as true and the empty msg as not
 * coming from a message.
 */
@Composable
fun MeetingsPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    MeetingsScreen(
        session,
        onBack = { navController.popBackStack() },
        onCreate = { tapNav.open("meeting/create") },
        onJoin = { tapNav.open("meeting/join") },
        onOpenMeeting = { id -> tapNav.open("meeting/detail/$id") },
        onSchedule = { tapNav.open("calendar/edit?id=0&day=0&book=1&msg=") },
        onOpenEvent = { id -> tapNav.open("calendar/event/$id") },
    )
}

/**
 * Both callbacks pop the back stack, so finishing and cancelling both return to the page that
 * opened the create page.
 */
@Composable
fun MeetingCreatePage(session: AccountSession, navController: NavHostController) {
    MeetingCreateScreen(session, { navController.popBackStack() }, { navController.popBackStack() })
}

/**
 * The join page works the same way: either callback pops back to the previous page.
 */
@Composable
fun MeetingJoinPage(session: AccountSession, navController: NavHostController) {
    MeetingJoinScreen(session, { navController.popBackStack() }, { navController.popBackStack() })
}

@Composable
fun MeetingDetailPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit) {
    // The id is read once and remembered for the page's lifetime. A missing back stack entry or
    // missing arguments both give 0.
    val id = remember { navController.currentBackStackEntry?.arguments?.getLong("id") ?: 0L }
    // Profile taps navigate with the NavController directly, not through TapNav.
    MeetingDetailScreen(session, id, { navController.popBackStack() }, { uid -> navController.navigate("profile/$uid") })
}

/**
 * Reads back the query that openFilePreview writes, one argument per field of FilePreviewArgs.
 */
@Composable
fun FilePreviewPage(app: ImApplication, session: AccountSession, navController: NavHostController, backStack: NavBackStackEntry) {
    val a = backStack.arguments
    // Gives "" when the bundle or the argument is absent.
    fun s(name: String) = a?.getString(name).orEmpty()
    // The route declares the numbers and flags as Long and Boolean arguments.
    fun l(name: String) = a?.getLong(name) ?: 0L
    // The defaults differ by field. inRecord is false unless "rec" is true, while driveDownload
    // stays true unless "dd" is false. A conv of "0" becomes "", which undoes the "0" that
    // openFilePreview sends for an empty name.
    val args = FilePreviewArgs(
        cid = l("cid"),
        msgSeq = l("seq"),
        senderId = l("sender"),
        ts = l("ts"),
        content = s("content"),
        localPath = s("path"),
        convName = s("conv").takeIf { it != "0" }.orEmpty(),
        senderName = s("senderName"),
        inRecord = a?.getBoolean("rec") == true,
        driveNode = l("dn"),
        driveVersion = l("dv"),
        driveDownload = a?.getBoolean("dd") != false,
        local = s("local"),
    )
    // The trailing lambda is the screen's back action.
    FilePreviewScreen(app, session, args) { navController.popBackStack() }
}

/** What LocalFilePreview opens inside the account's navigation: the file preview route with every field of [args]. */
internal fun openFilePreview(navController: NavHostController, args: FilePreviewArgs) {
    // The text fields pass through Uri.encode so their characters cannot split the query: content
    // "a&b" is sent as "a%26b". Numbers and booleans are written raw. An empty conversation name
    // is sent as "0", which FilePreviewPage maps back to "".
    navController.navigate(
        "file/preview?cid=${args.cid}&seq=${args.msgSeq}&sender=${args.senderId}&ts=${args.ts}&content=${Uri.encode(args.content)}" +
            "&path=${Uri.encode(args.localPath)}&conv=${Uri.encode(args.convName.ifEmpty { "0" })}&senderName=${Uri.encode(args.senderName)}" +
            "&rec=${args.inRecord}&dn=${args.driveNode}&dv=${args.driveVersion}&dd=${args.driveDownload}&local=${Uri.encode(args.local)}",
    )
}
