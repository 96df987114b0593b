/*
 * Route wrappers of the chat part for AccountNavGraph: each reads its route's arguments and calls
 * the chat screen with callbacks that navigate to the other routes.
 */
package im.app

import im.app.ui.drive.LocalDriveNav
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.chat.ChatHistoryPageContent
import im.app.ui.chat.ChatRecordNav
import im.app.ui.chat.ChatRecordRef
import im.app.ui.chat.ChatRecordScreen
import im.app.ui.chat.ChatRecordViewerScreen
import im.app.ui.chat.ChatScreen
import im.app.ui.chat.FindHistoryScreen
import im.app.ui.chat.HistorySenderScreen
import im.app.ui.chat.ImageListViewerScreen
import im.app.ui.chat.ImageViewerScreen
import im.app.ui.chat.LocalCalendarDraft
import im.app.ui.chat.LocalChatRecordNav
import im.app.ui.chat.SingleChatInfoScreen
import im.app.ui.chat.SingleImageViewerScreen
import im.app.ui.chat.SingleVideoViewerScreen
import im.app.ui.favorite.FavoritesScreen
import im.core.model.Message
import im.core.presentation.CalendarPrefill
import im.core.presentation.ChatRecords
import im.core.presentation.ViewerImage
import im.core.protocol.CardContent
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolJson
import im.app.ui.chat.QuickPhrasesScreen as ChatQuickPhrasesScreen

/**
 * Reads an argument as text. A missing bundle or key gives the empty string, which the pages
 * convert to their default numbers.
 */
private fun NavBackStackEntry.arg(name: String): String = arguments?.get(name)?.toString().orEmpty()

/** Opening chat records in full and their images in the viewer. */
private fun chatRecordNav(tapNav: TapNav) = ChatRecordNav(
    { ref: ChatRecordRef -> tapNav.open("chat-record?local=${ref.localId}&fav=${ref.favoriteId}${ref.pathParam()}") },
    { ref: ChatRecordRef, index: Int -> TapNavRoutes(tapNav, 0).invoke(ref, index) },
)

/** Opens the calendar editor prefilled from a message (the editor reads "calendar_prefill"). */
private fun calendarDraft(navController: NavHostController): (CalendarPrefill) -> Unit = { prefill ->
    navController.navigate(Routes.calendarEdit(0L, msg = 1))
    val place = prefill.location
    navController.currentBackStackEntry?.savedStateHandle?.set(
        "calendar_prefill",
        listOf(
            prefill.title, prefill.notes, if (place != null) "1" else "0", place?.name.orEmpty(), place?.address.orEmpty(),
            place?.lat?.toString().orEmpty(), place?.lng?.toString().orEmpty(),
        ),
    )
}

/**
 * Latitude and longitude go in as their number text. Name and address are encoded because they are
 * free text and may hold & or ?.
 */
private fun openLocation(tapNav: TapNav, content: LocationContent) {
    tapNav.open(
        "location/view?lat=${content.latitude}&lng=${content.longitude}&name=${Uri.encode(content.name)}&address=${Uri.encode(content.address)}",
    )
}

/** The native page a card leads to: a calendar event, a feedback thread or the account invites. */
private fun openCardPage(tapNav: TapNav, message: Message) {
    // If the content does not parse as a card, any parse exception becomes null and the function
    // returns without navigating.
    val card = runCatching { CardContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: return
    val native = card.native
    // Branches are tried in order and only the first match opens. A card with a calendar event id
    // goes to that event even if it also has a feedback target or an invites action, and a card
    // matching none opens nothing.
    when {
        card.nativeCalendarEventId != null -> tapNav.open("calendar/event/${card.nativeCalendarEventId}")
        // A feedback target needs page "feedback" and a positive id, so an id of 0 falls through
        // to the invites check.
        native != null && native.page == "feedback" && native.id > 0L -> tapNav.open("me/feedback-detail/${native.id}")
        // A single action whose native page is account_invites is enough, whatever the other
        // actions hold.
        card.actions.any { it.native?.page == "account_invites" } -> tapNav.open("me/account-invites")
    }
}

@Composable
fun ChatPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // A missing or non-numeric cid or at becomes 0L. at is handed to the screen as
    // jumpToMessageId.
    val cid = b.arg("cid").toLongOrNull() ?: 0L
    val at = b.arg("at").toLongOrNull() ?: 0L
    // Each provided value is remembered per tapNav or navController. Nested composables get the
    // same callback object across recompositions and a new one only when that key changes.
    CompositionLocalProvider(
        LocalChatRecordNav provides remember(tapNav) { chatRecordNav(tapNav) },
        LocalCalendarDraft provides remember(navController) { calendarDraft(navController) },
        LocalDriveNav provides remember(navController) { driveNav(navController) },
    ) {
        // A location message whose content fails to parse opens nothing. For a report, the uid is
        // the first sender among the picked messages who is not the current user, or 0L if all of
        // them are the user's own. The route also carries the conversation id and each message's
        // msgSeq. History opens the search route with an empty q. onQuote, openFile and
        // onJumpConsumed are passed null.
        ChatScreen(
            app, session, cid,
            onBack = { navController.popBackStack() },
            openProfile = { uid -> tapNav.open("profile/$uid") },
            openGroupSettings = { gid -> tapNav.open("group/$gid") },
            openImage = { localId -> tapNav.open("image/$localId") },
            openNotice = { group -> tapNav.open("group/${group.groupId}/notice") },
            openApp = { workbenchApp, path -> tapNav.open("app/${workbenchApp.appId}?path=${Uri.encode(path)}") },
            openWeb = { url -> tapNav.open("web?url=${Uri.encode(url)}") },
            openChatInfo = { id -> tapNav.open("chat/$id/info") },
            openLocationPicker = { id -> tapNav.open("location/pick/$id") },
            openLocation = { message ->
                runCatching { LocationContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
                    ?.let { openLocation(tapNav, it) }
            },
            jumpToMessageId = at,
            onQuote = null,
            openFile = null,
            onJumpConsumed = null,
            onReport = { id, isGroup, messages ->
                // The reported user is whoever else sent the picked messages.
                val uid = messages.firstOrNull { it.senderId != session.userId }?.senderId ?: 0L
                tapNav.open(Routes.report(3, uid, 0L, id, messages.map { it.msgSeq }))
            },
            openCard = { message -> openCardPage(tapNav, message) },
            onOpenHistory = { tapNav.open("chat/$cid/search?q=") },
            openQuickPhrases = TapNavAction(tapNav, 27),
        )
    }
}

@Composable
fun ChatInfoPage(
    session: AccountSession,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // A missing or non-numeric cid becomes 0L, and the same value goes to both the screen and
    // AccountNavActionLambda.
    val cid = b.arg("cid").toLongOrNull() ?: 0L
    SingleChatInfoScreen(
        session, cid,
        onBack = { navController.popBackStack() },
        onOpen = AccountNavActionLambda(tapNav, cid, 0),
        onSelect = { uid -> tapNav.open("profile/$uid") },
    )
}

@Composable
fun ChatSearchPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onBack: () -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    val cid = b.arg("cid").toLongOrNull() ?: 0L
    // Back comes from the caller, not from the controller. Jumping to a found message passes the
    // conversation id and that message's seq to TapNavRoutes.
    FindHistoryScreen(
        app, session, cid, b.arg("q"), onBack,
        openKind = ChatRouteOpener(tapNav, cid),
        openSender = ChatRouteOpener2(tapNav, cid),
        openAt = { seq -> TapNavRoutes(tapNav, 1).invoke(cid, seq) },
    )
}

@Composable
fun ChatHistoryPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onBack: () -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    val cid = b.arg("cid").toLongOrNull() ?: 0L
    // kind is passed raw from the route, so an absent kind arrives as empty text.
    ChatHistoryPageContent(
        app, session, cid, b.arg("kind"), onBack,
        openAt = { seq -> TapNavRoutes(tapNav, 1).invoke(cid, seq) },
        openSender = ChatRouteOpener2(tapNav, cid),
        openImage = { localId -> tapNav.open("image/$localId") },
        openWeb = { url -> tapNav.open("web?url=${Uri.encode(url)}") },
    )
}

@Composable
fun SenderMediaPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onBack: () -> Unit,
    b: NavBackStackEntry,
) {
    val cid = b.arg("cid").toLongOrNull() ?: 0L
    val uid = b.arg("uid").toLongOrNull() ?: 0L
    // Unlike the search pages, picking a seq pushes chat/{cid}?at={seq} straight onto the
    // controller, and ChatPage reads that back as its at argument.
    HistorySenderScreen(app, session, cid, uid, onBack) { seq -> navController.navigate("chat/$cid?at=$seq") }
}

@Composable
fun ChatRecordPage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    tapNav: TapNav,
    backStackEntry: NavBackStackEntry,
    favId: String = "",
) {
    // A non-empty favId overrides the route's fav argument, so favId "12" gives 12 whatever fav
    // says. The ref is rebuilt only when the entry or favId changes.
    val ref = remember(backStackEntry, favId) {
        ChatRecordRef(
            backStackEntry.arg("local").toLongOrNull() ?: 0L,
            (favId.ifEmpty { backStackEntry.arg("fav") }).toLongOrNull() ?: 0L,
            ChatRecords.parsePath(backStackEntry.arg("path")),
        )
    }
    // Records nested inside this record open through the same chatRecordNav as in ChatPage.
    CompositionLocalProvider(LocalChatRecordNav provides remember(tapNav) { chatRecordNav(tapNav) }) {
        // The app path can be null and is turned into empty text before encoding.
        ChatRecordScreen(
            app, session, ref,
            onBack = { navController.popBackStack() },
            openLocation = { content -> openLocation(tapNav, content) },
            openWeb = { url -> tapNav.open("web?url=${Uri.encode(url)}") },
            openApp = { workbenchApp, path -> tapNav.open("app/${workbenchApp.appId}?path=${Uri.encode(path.orEmpty())}") },
        )
    }
}

@Composable
fun QuickPhrasesScreen(session: AccountSession, navController: NavHostController) {
    ChatQuickPhrasesScreen(session) { navController.popBackStack() }
}

@Composable
fun FavoritesPage(app: ImApplication, session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // Each favorite opens me/favorites/{id} with the id the screen hands back.
    FavoritesScreen(app, session, { navController.popBackStack() }) { id -> tapNav.open("me/favorites/$id") }
}

@Composable
fun LocalImageViewerPage(
    session: AccountSession,
    app: ImApplication,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // A missing localId becomes 0L. The three trailing callbacks open profile, web and group-join
    // routes, and the other viewer pages below pass the same trio.
    ImageViewerScreen(
        app, session, b.arg("localId").toLongOrNull() ?: 0L, { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") }, { url -> tapNav.open("web?url=${Uri.encode(url)}") }, { gid -> tapNav.open("group-join/$gid") },
    )
}

@Composable
fun ImageViewerPage(
    session: AccountSession,
    app: ImApplication,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // The url is passed raw from the route.
    SingleImageViewerScreen(
        app, session, b.arg("url"), { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") }, { url -> tapNav.open("web?url=${Uri.encode(url)}") }, { gid -> tapNav.open("group-join/$gid") },
    )
}

@Composable
fun ImageDetailsPage(
    session: AccountSession,
    app: ImApplication,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // images is one newline-separated list of addresses. Empty lines are dropped, so "a\n\nb\n"
    // gives two images, each with both numeric fields set to 0L. The list is rebuilt only for a
    // new entry.
    val images = remember(b) { b.arg("images").split('\n').filter { it.isNotEmpty() }.map { ViewerImage(0L, 0L, it) } }
    // A missing or non-numeric start becomes 0.
    ImageListViewerScreen(
        app, session, images, b.arg("start").toIntOrNull() ?: 0, { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") }, { url -> tapNav.open("web?url=${Uri.encode(url)}") }, { gid -> tapNav.open("group-join/$gid") },
    )
}

@Composable
fun VideoViewerPage(
    session: AccountSession,
    app: ImApplication,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // The content argument is passed raw, so an absent one is empty text.
    SingleVideoViewerScreen(
        app, session, b.arg("content"), { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") }, { url -> tapNav.open("web?url=${Uri.encode(url)}") }, { gid -> tapNav.open("group-join/$gid") },
    )
}

@Composable
fun RecordViewerPage(
    session: AccountSession,
    app: ImApplication,
    navController: NavHostController,
    onItem: (String) -> Unit,
    tapNav: TapNav,
    b: NavBackStackEntry,
) {
    // The ref is built the same way as in ChatRecordPage but without a favId override, and it is
    // remembered per entry.
    val ref = remember(b) {
        ChatRecordRef(b.arg("local").toLongOrNull() ?: 0L, b.arg("fav").toLongOrNull() ?: 0L, ChatRecords.parsePath(b.arg("path")))
    }
    // A missing or non-numeric index becomes -1, unlike start in ImageDetailsPage, which falls
    // back to 0.
    ChatRecordViewerScreen(
        app, session, ref, b.arg("index").toIntOrNull() ?: -1, { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") }, { url -> tapNav.open("web?url=${Uri.encode(url)}") }, { gid -> tapNav.open("group-join/$gid") },
    )
}
