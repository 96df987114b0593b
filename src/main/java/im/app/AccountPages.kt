/*
 * Maps each account route to its screen. Every page takes only the application, session,
 * controller, tapNav or back-stack entry it needs, pulls typed values out of the route's arguments
 * and wires the screen's callbacks to navigation. Back actions pop the controller's back stack.
 * Forward moves mostly go through tapNav.open with a route string, and a few call
 * navController.navigate directly. Arguments are read as text through arg and converted with
 * toLongOrNull or toIntOrNull, so a missing or malformed value becomes a fixed default such as 0L
 * instead of failing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Route wrappers of the account part for AccountNavGraph: settings and the pages under "me/",
 * login devices, PC / QR / web-app login, account invites, deactivation, profile and avatar pages,
 * feedback, report and chat-history migration. Each reads its route's arguments and calls the
 * account screen with callbacks that navigate to the other routes.
 */
package im.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.avatar.AvatarCropScreen
import im.app.ui.avatar.AvatarViewerScreen
import im.app.ui.friends.MyQrScreen
import im.app.ui.me.AccountInvitesScreen
import im.app.ui.me.AccountTagsScreen
import im.app.ui.me.AppearanceScreen
import im.app.ui.me.BlockListScreen
import im.app.ui.me.ChangePasswordScreen
import im.app.ui.me.ChangePhoneScreen
import im.app.ui.me.ChatFilesScreen
import im.app.ui.me.ConversationFilesScreen
import im.app.ui.me.DeactivateScreen
import im.app.ui.me.DownloadsScreen
import im.app.ui.me.FontSizeScreen
import im.app.ui.me.ImIdScreen
import im.app.ui.me.LoginDevicesScreen
import im.app.ui.me.MyProfileScreen
import im.app.ui.me.NotificationSettingsScreen
import im.app.ui.me.PrivacyScreen
import im.app.ui.me.SettingsScreen
import im.app.ui.me.StorageScreen
import im.app.ui.me.SwitchAccountScreen
import im.app.ui.me.UpdateHistoryScreen
import im.app.ui.me.WorkStatusScreen
import im.app.ui.me.feedback.FeedbackDetailScreen
import im.app.ui.me.feedback.FeedbackListScreen
import im.app.ui.me.feedback.FeedbackSubmitScreen
import im.app.ui.media.FilePreviewArgs
import im.app.ui.migrate.MigrateEntryScreen
import im.app.ui.migrate.MigrateFlowScreen
import im.app.ui.LocalDbHostLambda0
import im.app.ui.pclogin.PcLoginScreen
import im.app.ui.pclogin.QrLoginScreen
import im.app.ui.pclogin.WebLoginScreen
import im.app.ui.profile.ProfileScreen
import im.app.ui.report.ReportScreen
import im.app.ui.report.ReportTarget
import im.data.network.QrLoginDevice
import kotlinx.coroutines.launch

/**
 * Reads a route argument as text whatever type the bundle stores it as. A missing bundle or a
 * missing key gives the empty string, which the callers' toLongOrNull turns into their default: a
 * route without cid yields 0L.
 */
private fun NavBackStackEntry.arg(name: String): String = arguments?.get(name)?.toString().orEmpty()

/** Opens the file preview of a download. */
internal fun openPreview(navController: NavHostController, args: FilePreviewArgs) {
    // Free-text fields (content, local path, local) go through Uri.encode so an & or ? inside them
    // cannot split the query string. The numeric ids are written as plain number text.
    navController.navigate(
        "file/preview?cid=${args.cid}&seq=${args.msgSeq}&sender=${args.senderId}&ts=${args.ts}" +
            "&content=${Uri.encode(args.content)}&path=${Uri.encode(args.localPath)}&local=${Uri.encode(args.local)}",
    )
}

@Composable
fun SettingsPage(app: ImApplication, navController: NavHostController, tapNav: TapNav, session: AccountSession) {
    // The callbacks are positional, so their order must match SettingsScreen's parameter list
    // exactly. Swapping two lambdas of the same type still compiles but sends a row to the wrong
    // route. The key-taking callback builds a page address from the key and passes the whole
    // address, encoded, as the url value of the web route.
    SettingsScreen(
        app,
        { navController.popBackStack() },
        { tapNav.open("me/switch-account") },
        { tapNav.open("me/login-devices") },
        { tapNav.open("me/password") },
        { tapNav.open("me/phone") },
        { key -> tapNav.open("web?url=" + Uri.encode("https://legal.example/$key.html")) },
        "1.5.162",
        { tapNav.open("me/privacy") },
        { tapNav.open("me/account-tags") },
        { tapNav.open("me/notifications") },
        { tapNav.open("me/appearance") },
        { tapNav.open("me/font-size") },
        { tapNav.open("me/storage") },
        { tapNav.open("me/migrate") },
        session,
        { tapNav.open("me/update-history") },
        { tapNav.open("me/deactivate") },
    )
}

@Composable
fun SwitchAccountPage(app: ImApplication, navController: NavHostController) {
    // Both callbacks given to the switch screen pop one entry off the back stack.
    SwitchAccountScreen(app.graph, { navController.popBackStack() }) { navController.popBackStack() }
}

@Composable
fun StoragePage(app: ImApplication, session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The second callback opens the per-conversation file list, whose route ConversationFilesPage
    // reads back.
    StorageScreen(app, session, { navController.popBackStack() }) { tapNav.open("me/storage/chat-files") }
}

@Composable
fun ChatFilesStoragePage(app: ImApplication, session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // Each conversation row opens me/storage/chat-files/{cid}, and ConversationFilesPage parses
    // that cid again.
    ChatFilesScreen(app, session, { navController.popBackStack() }) { cid -> tapNav.open("me/storage/chat-files/$cid") }
}

@Composable
fun ConversationFilesPage(app: ImApplication, session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // A cid that is missing or not a number reaches the screen as 0L.
    ConversationFilesScreen(app, session, b.arg("cid").toLongOrNull() ?: 0L) { navController.popBackStack() }
}

@Composable
fun MigratePage(navController: NavHostController, app: ImApplication, session: AccountSession, tapNav: TapNav) {
    // The second action creates a LocalDbHostLambda0 from the app, session and controller and
    // invokes it at once on each tap. The third action opens the scanner route.
    MigrateEntryScreen(
        { navController.popBackStack() },
        { LocalDbHostLambda0(app, session, navController, 1).invoke() },
        { tapNav.open("scan") },
    )
}

@Composable
fun MigrateFlowPage(app: ImApplication, navController: NavHostController) {
    // The flow screen is handed the graph's migrate component and only a way back.
    MigrateFlowScreen(app.graph.migrate) { navController.popBackStack() }
}

@Composable
fun LoginDevicesPage(app: ImApplication, session: AccountSession, navController: NavHostController) {
    LoginDevicesScreen(app.graph, session) { navController.popBackStack() }
}

@Composable
fun AccountInvitesPage(app: ImApplication, navController: NavHostController) {
    AccountInvitesScreen(app.graph) { navController.popBackStack() }
}

@Composable
fun PrivacyPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The block list is reached from privacy through me/block-list, which BlockListPage serves.
    PrivacyScreen(session, { navController.popBackStack() }) { tapNav.open("me/block-list") }
}

@Composable
fun AccountTagsPage(session: AccountSession, navController: NavHostController) {
    AccountTagsScreen(session) { navController.popBackStack() }
}

@Composable
fun BlockListPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit) {
    // Tapping a blocked user pushes profile/{uid} on the controller directly rather than through
    // tapNav.
    BlockListScreen(session, { navController.popBackStack() }) { uid -> navController.navigate("profile/$uid") }
}

@Composable
fun DeactivatePage(app: ImApplication, session: AccountSession, navController: NavHostController) {
    DeactivateScreen(app.graph, session) { navController.popBackStack() }
}

@Composable
fun UpdateHistoryPage(app: ImApplication, navController: NavHostController) {
    UpdateHistoryScreen(app.graph) { navController.popBackStack() }
}

@Composable
fun NotificationSettingsPage(session: AccountSession, navController: NavHostController) {
    NotificationSettingsScreen(session) { navController.popBackStack() }
}

@Composable
fun AppearancePage(navController: NavHostController) {
    AppearanceScreen { navController.popBackStack() }
}

@Composable
fun FontSizePage(navController: NavHostController) {
    FontSizeScreen { navController.popBackStack() }
}

@Composable
fun MyQrPage(session: AccountSession, navController: NavHostController) {
    MyQrScreen(session) { navController.popBackStack() }
}

@Composable
fun ProfileEditPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The system content picker returns null when the user backs out, so only a chosen image leads
    // on to the crop route. Its URI is encoded as a single query value, which AvatarCropPage
    // parses back.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) tapNav.open("avatar/crop?uri=" + Uri.encode(uri.toString()))
    }
    MyProfileScreen(
        session,
        { navController.popBackStack() },
        { tapNav.open("me/im-id") },
        { tapNav.open("me/phone") },
        { tapNav.open("me/password") },
        { tapNav.open("me/qr") },
        { tapNav.open("me/work-status") },
        { url -> tapNav.open("avatar/view?url=" + Uri.encode(url)) },
        { pick.launch("image/*") },
    )
}

@Composable
fun WorkStatusPage(session: AccountSession, navController: NavHostController) {
    WorkStatusScreen(session) { navController.popBackStack() }
}

@Composable
fun ImIdPage(session: AccountSession, navController: NavHostController) {
    ImIdScreen(session) { navController.popBackStack() }
}

@Composable
fun PhonePage(app: ImApplication, session: AccountSession, navController: NavHostController) {
    ChangePhoneScreen(app.graph, session) { navController.popBackStack() }
}

@Composable
fun PasswordPage(session: AccountSession, app: ImApplication, navController: NavHostController) {
    ChangePasswordScreen(session, app.graph) { navController.popBackStack() }
}

@Composable
fun DownloadsPage(session: AccountSession, app: ImApplication, navController: NavHostController) {
    // Each download opens through openPreview, which pushes the preview route on navController
    // rather than on tapNav.
    DownloadsScreen(session, app.graph.media, { navController.popBackStack() }) { args -> openPreview(navController, args) }
}

@Composable
fun FeedbackPage(app: ImApplication, session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The fourth argument opens the list of earlier feedback. The trailing callback gets the new
    // id. Because popUpTo is inclusive, Back from the detail page lands on whatever was under the
    // form.
    FeedbackSubmitScreen(app, session, { navController.popBackStack() }, { tapNav.open("me/feedback-list") }) { id ->
        // The form is replaced by the new feedback's page.
        navController.navigate("me/feedback-detail/$id") { popUpTo("me/feedback") { inclusive = true } }
    }
}

@Composable
fun FeedbackListPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The entry is read from the controller at composition time and is not remembered.
    val entry = navController.currentBackStackEntry
    // Anything other than a stored true, including a missing key or an entry without state, counts
    // as false.
    val refresh = entry?.savedStateHandle?.get<Boolean>("feedback_refresh") == true
    // The fifth argument clears the flag by writing false under the same key, so a later read sees
    // false until something sets it again. The screen also receives the current composer cast to
    // ComposerImpl and a literal 0.
    FeedbackListScreen(
        session,
        { navController.popBackStack() },
        { dto -> tapNav.open("me/feedback-detail/${dto.feedbackId}") },
        refresh,
        { entry?.savedStateHandle?.set("feedback_refresh", false) },
        currentComposer as ComposerImpl,
        0,
    )
}

@Composable
fun FeedbackDetailPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // The id is parsed once and kept by remember, so recomposition does not read the arguments
    // again. A missing or non-numeric id gives 0L.
    val id = remember { navController.currentBackStackEntry?.arguments?.get("id")?.toString()?.toLongOrNull() ?: 0L }
    FeedbackDetailScreen(session, id) { navController.popBackStack() }
}

@Composable
fun ReportPage(session: AccountSession, app: ImApplication, navController: NavHostController, b: NavBackStackEntry) {
    // Each field has its own fallback: type 1, and 0L for uid, gid and cid. seqs is a comma list
    // whose non-numeric parts are dropped, so "5,x,7" gives [5, 7]. A missing seqs splits into one
    // empty part, which is also dropped, leaving an empty list.
    val target = ReportTarget(
        b.arg("type").toIntOrNull() ?: 1,
        b.arg("uid").toLongOrNull() ?: 0L,
        b.arg("gid").toLongOrNull() ?: 0L,
        b.arg("cid").toLongOrNull() ?: 0L,
        b.arg("seqs").split(',').mapNotNull { it.toLongOrNull() },
    )
    ReportScreen(session, app.graph.media, target) { navController.popBackStack() }
}

@Composable
fun QrLoginPage(session: AccountSession, app: ImApplication, navController: NavHostController, b: NavBackStackEntry) {
    // Only the exact texts "true" or "1" count as pushed. Anything else, including a missing
    // argument, counts as not pushed.
    val pushed = b.arg("pushed").let { it == "true" || it == "1" }
    // Without pushed the screen gets null. With it, os, ver and model are copied as they are, and
    // each can be empty.
    val device = if (pushed) QrLoginDevice(b.arg("os"), b.arg("ver"), b.arg("model")) else null
    QrLoginScreen(session, app.graph.authApi, b.arg("code"), { navController.popBackStack() }, device)
}

@Composable
fun PcLoginPage(app: ImApplication, session: AccountSession, navController: NavHostController) {
    PcLoginScreen(app.graph, session) { navController.popBackStack() }
}

@Composable
fun WebLoginPage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // A missing or non-numeric appId reaches the screen as 0L. A missing code is passed as empty
    // text.
    WebLoginScreen(session, b.arg("appId").toLongOrNull() ?: 0L, b.arg("code")) { navController.popBackStack() }
}

@Composable
fun UserProfilePage(session: AccountSession, navController: NavHostController, onSelect: (String) -> Unit, tapNav: TapNav, b: NavBackStackEntry) {
    // The scope belongs to this composition, so a chat lookup still running when the page leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val userId = b.arg("userId").toLongOrNull() ?: 0L
    ProfileScreen(
        session,
        userId,
        { navController.popBackStack() },
        { uid ->
            scope.launch {
                // Routes.localFirst receives the user id, a reader of all stored conversations and
                // a call that opens a single chat. The chat route then opens with the conversation
                // id it returns, only after that suspend call finishes.
                val cid = Routes.localFirst(uid, { session.db.conversations.all() }) { session.openSingleChat(it) }
                tapNav.open("chat/$cid")
            }
        },
        { url -> tapNav.open("avatar/view?url=" + Uri.encode(url)) },
        { uid -> tapNav.open(Routes.report(1, uid)) },
        { uid -> tapNav.open("org-admin/member/$uid") },
    )
}

@Composable
fun AvatarViewerPage(app: ImApplication, session: AccountSession, navController: NavHostController, onItem: (String) -> Unit, tapNav: TapNav, b: NavBackStackEntry) {
    // The url argument is passed raw, so an absent url is empty text.
    AvatarViewerScreen(app, session, b.arg("url")) { navController.popBackStack() }
}

@Composable
fun AvatarCropPage(session: AccountSession, navController: NavHostController) {
    // Unlike the other pages, this one reads uri with getString from the controller's current
    // entry. The parsed value is remembered so it is not parsed again on recomposition.
    val uri = remember { Uri.parse(navController.currentBackStackEntry?.arguments?.getString("uri").orEmpty()) }
    // Both the cancel and the finish callback pop a single entry.
    AvatarCropScreen(session, uri, { navController.popBackStack() }) { navController.popBackStack() }
}
