/*
 * Builds the app's navigation graph for a signed-in account by registering every screen and viewer
 * destination on a NavGraphBuilder under a route string. Because the class is itself a function of
 * NavGraphBuilder, an instance can be handed straight to a NavHost builder, and invoke runs once
 * in that scope to add all destinations. The constructor collects the controller, account session,
 * application object and callbacks, and each destination passes along only the ones its screen
 * needs. Most routes go through the page helper; the image, video and record viewers use
 * Navigation's dialog destinations with shared DialogProperties. Screens reach each other by
 * calling navController.navigate with one of these route strings, so the text and argument names
 * here must match what callers build.
 */
package im.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.dialog
import androidx.navigation.navArgument
import im.app.ui.orgadmin.OrgAdminNav

/**
 * Holds the dependencies shared by all destinations for the lifetime of the graph. onItem goes to
 * many screens, named onOpenMessage on the home page. onSelect and onScan go to search, friend,
 * profile, pick and scan screens. onHistory is used only by the assistant sub-pages, and
 * onAssistant only becomes the assistant page's onMenu. state is read only by the home page, as
 * publicSubscribed.
 */
internal class AccountNavGraph(
    private val navController: NavHostController,
    private val tapNav: TapNav,
    private val app: ImApplication,
    private val session: AccountSession,
    private val onItem: (String) -> Unit,
    private val state: MutableState<Boolean>,
    private val orgAdminNav: OrgAdminNav,
    private val onSelect: (String) -> Unit,
    private val onScan: (String) -> Unit,
    private val onAssistant: () -> Unit,
    private val onHistory: (String) -> Unit,
) : (NavGraphBuilder) -> Unit {

    /**
     * Registers the destinations in the order written. Each route's placeholders and query keys
     * must have matching navArgument entries, or the argument is not declared for that
     * destination.
     */
    override fun invoke(graph: NavGraphBuilder) {
        // The home page's search action navigates to the "search" route registered further down,
        // so renaming that route means changing both places.
        graph.page("home") {
            HomePage(
                app = app, session = session, navController = navController, onTapTarget = tapNav,
                onOpenSearch = { navController.navigate("search") },
                onOpenMessage = onItem,
                publicSubscribed = state,
            )
        }

        graph.page("workbench/apps") {
            WorkbenchPage(session, navController)
        }
        // Argument-free routes like these are matched by their literal text alone, so
        // navigate("calendar") must spell the route exactly.
        graph.page("calendar") { CalendarPage(session, navController, tapNav) }
        graph.page("meetings") { MeetingsPage(session, navController, tapNav) }
        graph.page("nearby-group") { NearbyGroupPage(session, navController) }
        // gid is a plain path segment here. "group/{gid}/qrcode" and "group/{gid}" differ in
        // segment count, so the two do not clash.
        graph.page(
            "group/{gid}/qrcode",
            listOf(navArgument("gid") { type = NavType.LongType }),
        ) { GroupQrPage(session, app, navController) }
        graph.page(
            "group-join/{code}",
            listOf(navArgument("code") { type = NavType.StringType }),
        ) { GroupJoinPage(session, navController) }
        graph.page("meeting/create") { MeetingCreatePage(session, navController) }
        graph.page("meeting/join") { MeetingJoinPage(session, navController) }
        graph.page(
            "meeting/detail/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { MeetingDetailPage(session, navController, onItem) }
        // The id segment is declared LongType. A caller must put a decimal number there, for
        // example "calendar/event/42", for it to be read as a Long.
        graph.page(
            "calendar/event/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { CalendarEventDetailPage(session, navController, tapNav) }
        graph.page(
            "calendar/event/{id}/attendees",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { CalendarAttendeesPage(session, navController, onItem) }
        // id and day are Longs and declare no defaultValue, so a caller building this route
        // should supply every key; book and msg are Ints that fall back to 0 when left empty, for
        // example "calendar/edit?id=0&day=0&book=&msg=".
        graph.page(
            "calendar/edit?id={id}&day={day}&book={book}&msg={msg}",
            listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("day") { type = NavType.LongType },
                navArgument("book") { type = NavType.IntType; defaultValue = 0 },
                navArgument("msg") { type = NavType.IntType; defaultValue = 0 },
            ),
        ) { CalendarEditPage(session, tapNav, navController) }
        graph.page("calendar/location") { CalendarLocationPicker(session, app, navController) }
        graph.page("app-notify") { AppNotifyPage(app, session, navController, tapNav) }
        // This destination, unlike most others, pulls its argument out of the back stack entry
        // itself and passes the plain Long to the page.
        graph.page(
            "app-home/{botId}",
            listOf(navArgument("botId") { type = NavType.LongType }),
        ) { backStack ->
            val botId = backStack.arguments?.getLong("botId") ?: 0L
            BotHomePage(navController, tapNav, session, botId)
        }
        graph.page("tenant-links") { TenantLinksPage(session, navController, tapNav) }
        graph.page(
            "tenant-links/{linkId}",
            listOf(navArgument("linkId") { type = NavType.LongType }),
        ) { TenantLinkDetailPage(session, navController, onItem) }
        graph.page("announcements") { AnnouncementsPage(session, navController, tapNav) }
        graph.page(
            "announcements/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { AnnouncementDetailPage(session, navController, tapNav) }
        // OrgPage receives orgAdminNav, the same object handed to the org-admin member, left and
        // admins screens below.
        graph.page("org") { OrgPage(session, navController, onItem, orgAdminNav) }

        // uid is parsed as a Long here. If the arguments bundle is null the screen is given 0L,
        // the same fallback used for botId and the role route.
        graph.page(
            "org-admin/member/{uid}",
            listOf(navArgument("uid") { type = NavType.LongType }),
        ) { b ->
            OrgAdminMemberDetailScreen(
                navController = navController, session = session, nav = orgAdminNav,
                uid = b.arguments?.getLong("uid") ?: 0L,
            )
        }
        // On this form route both uid and dept are optional Longs defaulting to 0, as the member
        // detail and role routes type uid. Omitting either key, as in "org-admin/member-form",
        // gives the screen 0.
        graph.page(
            "org-admin/member-form?uid={uid}&dept={dept}",
            listOf(
                navArgument("uid") { type = NavType.LongType; defaultValue = 0L },
                navArgument("dept") { type = NavType.LongType; defaultValue = 0L },
            ),
        ) { b ->
            OrgAdminMemberFormScreen(
                navController = navController, session = session,
                uid = b.arguments?.getLong("uid") ?: 0L,
                dept = b.arguments?.getLong("dept") ?: 0L,
            )
        }
        // deptId is a required path segment. The `?: 0L` only matters when the arguments bundle
        // itself is missing.
        graph.page(
            "org-admin/dept/{deptId}",
            listOf(navArgument("deptId") { type = NavType.LongType }),
        ) { b ->
            OrgAdminDeptScreen(navController, session, b.arguments?.getLong("deptId") ?: 0L)
        }
        graph.page("org-admin/left") {
            OrgAdminLeftScreen(navController, session, orgAdminNav)
        }
        graph.page("org-admin/invites") {
            OrgAdminInvitesScreen(navController, session)
        }
        graph.page("org-admin/admins") {
            OrgAdminAdminsScreen(navController, session, orgAdminNav)
        }
        // Like the member detail route, uid must be numeric, and the screen receives 0L when
        // arguments are absent.
        graph.page(
            "org-admin/role/{uid}",
            listOf(navArgument("uid") { type = NavType.LongType }),
        ) { b ->
            OrgAdminRoleScreen(navController, session, b.arguments?.getLong("uid") ?: 0L)
        }
        // appId is a path segment and path is an optional query value. path defaults to "" and
        // orEmpty also turns a null lookup into "". A path containing "&", "=" or "?" must be
        // URI-encoded by the caller, or the query would be split at the wrong place.
        graph.page(
            "app/{appId}?path={path}",
            listOf(
                navArgument("appId") { type = NavType.LongType },
                navArgument("path") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { backStackEntry ->
            val appId = backStackEntry.arguments?.getLong("appId") ?: 0L
            val path = backStackEntry.arguments?.getString("path").orEmpty()
            AppOpenScreen(appId, path, session, app, navController)
        }
        // This target of the home page's search action receives both onItem and onSelect, so it
        // can open a message or pick an item.
        graph.page("search") {
            SearchPage(app, session, navController, onItem, onSelect, tapNav)
        }
        // Shared by the chat search and history pages below.
        val onBack: () -> Unit = { navController.popBackStack() }
        // q defaults to "", so "chat/abc/search" opens with an empty query. Here onBack is the
        // shared pop-back-stack lambda rather than a call on navController inside the page.
        graph.page(
            "chat/{cid}/search?q={q}",
            listOf(
                navArgument("cid") { type = NavType.LongType },
                navArgument("q") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { b -> ChatSearchPage(app, session, navController, onBack, tapNav, b) }
        // Both cid and kind are required path segments. The page gets the raw back stack entry and
        // reads them itself.
        graph.page(
            "chat/{cid}/history/{kind}",
            listOf(
                navArgument("cid") { type = NavType.LongType },
                navArgument("kind") { type = NavType.StringType },
            ),
        ) { b -> ChatHistoryPage(app, session, navController, onBack, tapNav, b) }
        // uid here is a String, while the org-admin routes type their uid as Long. The same key
        // name means different argument types on different destinations.
        graph.page(
            "chat/{cid}/history-sender/{uid}",
            listOf(
                navArgument("cid") { type = NavType.LongType },
                navArgument("uid") { type = NavType.LongType },
            ),
        ) { b -> SenderMediaPage(app, session, navController, onBack, b) }
        graph.page("scan") {
            ScanPage(app, navController, onScan, session)
        }
        // Only code is required. pushed defaults to false and the device fields default to "". This
        // route, like web-login and avatar/crop, passes an extra lambda that pops the back stack
        // into page, which the other routes do not.
        graph.page(
            "qr-login/{code}?pushed={pushed}&model={model}&os={os}&ver={ver}",
            listOf(
                navArgument("code") { type = NavType.StringType },
                navArgument("pushed") { type = NavType.BoolType; defaultValue = false },
                navArgument("model") { type = NavType.StringType; defaultValue = "" },
                navArgument("os") { type = NavType.StringType; defaultValue = "" },
                navArgument("ver") { type = NavType.StringType; defaultValue = "" },
            ),
            { navController.popBackStack() },
        ) { b -> QrLoginPage(session, app, navController, b) }
        graph.page("pc-login") { PcLoginPage(app, session, navController) }
        // Both path segments are required. The extra lambda pops the back stack, as on the QR
        // login route.
        graph.page(
            "web-login/{appId}/{code}",
            listOf(
                navArgument("appId") { type = NavType.LongType },
                navArgument("code") { type = NavType.StringType },
            ),
            { navController.popBackStack() },
        ) { b -> WebLoginPage(session, navController, b) }
        graph.page(
            "location/pick/{cid}",
            listOf(navArgument("cid") { type = NavType.LongType }),
        ) { b -> LocationPickPage(session, app, navController, b) }
        // All four query values are required strings with no default, so lat and lng arrive as
        // text. A name or address containing "&" or "=" must be URI-encoded by the caller.
        graph.page(
            "location/view?lat={lat}&lng={lng}&name={name}&address={address}",
            listOf(
                navArgument("lat") { type = NavType.StringType },
                navArgument("lng") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType },
                navArgument("address") { type = NavType.StringType },
            ),
        ) { b -> LocationViewPage(navController, b) }
        // The whole target address travels as one query value. It must be URI-encoded, since any
        // unencoded "&" or "?" inside it would break the outer route's parsing.
        graph.page("web?url={url}", listOf(navArgument("url") { type = NavType.StringType })) { b ->
            WebPage(navController, b)
        }
        // The three friend routes have no arguments. They share onItem, and only the new-friends
        // page also gets onSelect.
        graph.page("friends/new") { NewFriendsPage(session, navController, onSelect, onItem, tapNav) }
        graph.page("friends/add") { AddFriendPage(session, navController, onItem, tapNav) }
        graph.page("friends/phone-contacts") { PhoneContactsPage(session, navController, onItem) }
        // Only cid and seq are required; the other keys default to 0, false or "", and conv to "0".
        // A caller can therefore send just "file/preview?cid=1&seq=5", and the page reads the
        // rest from the entry as defaults.
        graph.page(
            "file/preview?cid={cid}&seq={seq}&sender={sender}&ts={ts}&content={content}&path={path}&conv={conv}&senderName={senderName}&rec={rec}&dn={dn}&dv={dv}&dd={dd}&local={local}",
            listOf(
                navArgument("cid") { type = NavType.LongType },
                navArgument("seq") { type = NavType.LongType },
                navArgument("sender") { type = NavType.LongType; defaultValue = 0L },
                navArgument("ts") { type = NavType.LongType; defaultValue = 0L },
                navArgument("content") { type = NavType.StringType; defaultValue = "" },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
                navArgument("conv") { type = NavType.StringType; defaultValue = "0" },
                navArgument("senderName") { type = NavType.StringType; defaultValue = "" },
                navArgument("rec") { type = NavType.BoolType; defaultValue = false },
                navArgument("dn") { type = NavType.LongType; defaultValue = 0L },
                navArgument("dv") { type = NavType.LongType; defaultValue = 0L },
                navArgument("dd") { type = NavType.BoolType; defaultValue = false },
                navArgument("local") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { backStack -> FilePreviewPage(app, session, navController, backStack) }
        // All three keys are optional and read as text, as ChatRecordPage reads them (local and fav
        // default to "", read as 0). ChatRecordPage is reached both from here and from "me/favorites/{id}".
        graph.page(
            "chat-record?local={local}&fav={fav}&path={path}",
            listOf(
                navArgument("local") { type = NavType.StringType; defaultValue = "" },
                navArgument("fav") { type = NavType.StringType; defaultValue = "" },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { b -> ChatRecordPage(app, session, navController, tapNav, b) }
        graph.page("me/message-reminders") { MessageRemindersPage(session, navController, tapNav) }
        graph.page("chat/quick-phrases") { QuickPhrasesScreen(session, navController) }
        graph.page("me/downloads") { DownloadsPage(session, app, navController) }
        graph.page("me/favorites") { FavoritesPage(app, session, navController, tapNav) }
        // This second route into ChatRecordPage declares none of local, fav or path. The
        // favourite's id is instead taken from the path segment and passed explicitly as favId,
        // with 0 if absent.
        graph.page(
            "me/favorites/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getLong("id") ?: 0L
            ChatRecordPage(
                app = app, session = session, navController = navController,
                tapNav = tapNav, backStackEntry = backStackEntry, favId = id.toString(),
            )
        }
        graph.page("me/feedback") { FeedbackPage(app, session, navController, tapNav) }
        graph.page("me/feedback-list") { FeedbackListPage(session, navController, tapNav) }
        graph.page(
            "me/feedback-detail/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { FeedbackDetailPage(session, navController, tapNav) }
        // sid defaults to 0 and rise to false, so plain navigate("assistant") is a valid call. The
        // menu action is routed out through the onAssistant callback.
        graph.page(
            "assistant?sid={sid}&rise={rise}",
            listOf(
                navArgument("sid") { type = NavType.LongType; defaultValue = 0L },
                navArgument("rise") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { backStackEntry ->
            AIAssistantPage(
                app = app, session = session, navController = navController,
                onMenu = onAssistant, tapNav = tapNav, backStackEntry = backStackEntry,
            )
        }
        // The history, tasks and memory pages all share onHistory.
        graph.page("assistant/history") {
            ConversationListScreen(session, navController, onHistory)
        }
        graph.page("assistant/tasks") { TodoListPage(session, navController, onHistory) }
        // focus is optional and defaults to 0. The page receives no back stack entry, so this
        // value is not passed to it from here.
        graph.page(
            "assistant/memory?focus={focus}",
            listOf(navArgument("focus") { type = NavType.LongType; defaultValue = 0L }),
        ) { MemoryListPage(session, navController, onHistory) }
        graph.page("assistant/usage") { UsagePage(session, navController) }
        graph.page("assistant/apps") { AssistantAppsPage(session, navController) }
        graph.page("me/settings") { SettingsPage(app, navController, tapNav, session) }
        graph.page("me/switch-account") { SwitchAccountPage(app, navController) }
        graph.page("me/storage") { StoragePage(app, session, navController, tapNav) }
        graph.page("me/storage/chat-files") { ChatFilesStoragePage(app, session, navController, tapNav) }
        // The conversation-specific storage route needs cid as a path segment, and the page reads
        // it from the entry.
        graph.page(
            "me/storage/chat-files/{cid}",
            listOf(navArgument("cid") { type = NavType.LongType }),
        ) { b -> ConversationFilesPage(app, session, navController, b) }
        graph.page("me/migrate") { MigratePage(navController, app, session, tapNav) }
        graph.page("me/migrate/flow") { MigrateFlowPage(app, navController) }
        graph.page("me/login-devices") { LoginDevicesPage(app, session, navController) }
        graph.page("me/account-invites") { AccountInvitesPage(app, navController) }
        graph.page("me/privacy") { PrivacyPage(session, navController, tapNav) }
        graph.page("me/account-tags") { AccountTagsPage(session, navController) }
        graph.page("me/block-list") { BlockListPage(session, navController, onItem) }
        graph.page("me/deactivate") { DeactivatePage(app, session, navController) }
        // type is the only required piece. uid, gid and cid default to 0 and seqs to "", so one
        // route serves reports with any subset of them.
        graph.page(
            "report/{type}?uid={uid}&gid={gid}&cid={cid}&seqs={seqs}",
            listOf(
                navArgument("type") { type = NavType.IntType },
                navArgument("uid") { type = NavType.LongType; defaultValue = 0L },
                navArgument("gid") { type = NavType.LongType; defaultValue = 0L },
                navArgument("cid") { type = NavType.LongType; defaultValue = 0L },
                navArgument("seqs") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { b -> ReportPage(session, app, navController, b) }
        // The drive routes below each carry their identifier as a required string segment, and
        // each page reads it from its entry.
        graph.page(
            "drive/folder/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { b -> DriveFolderPage(session, navController, b) }
        graph.page(
            "drive/list/{kind}",
            listOf(navArgument("kind") { type = NavType.StringType }),
        ) { b -> DriveListPage(session, navController, b) }
        graph.page("drive/transfers") { DriveTransfersPage(session, navController) }
        graph.page(
            "drive/trash/{space}",
            listOf(navArgument("space") { type = NavType.LongType }),
        ) { b -> DriveTrashPage(session, navController, b) }
        graph.page(
            "drive/versions/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { b -> DriveVersionsPage(session, navController, b) }
        graph.page(
            "drive/changes/{id}",
            listOf(navArgument("id") { type = NavType.LongType }),
        ) { b -> DriveChangesPage(session, navController, b) }
        // space is an optional query key defaulting to 0, while id must be present in the path.
        graph.page(
            "drive/acl/{id}?space={space}",
            listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("space") { type = NavType.LongType; defaultValue = 0L },
            ),
        ) { b -> DriveAclPage(session, navController, b) }
        // Every key is optional with an empty default. A value holding several ids or a URL must
        // be encoded so its separators do not clash with the route's "&".
        graph.page(
            "drive/pick-folder?mode={mode}&ids={ids}&url={url}&name={name}",
            listOf(
                navArgument("mode") { type = NavType.StringType; defaultValue = "" },
                navArgument("ids") { type = NavType.StringType; defaultValue = "" },
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { b -> DrivePickFolderPage(session, navController, b) }
        graph.page(
            "drive/pick-files/{cid}",
            listOf(navArgument("cid") { type = NavType.LongType }),
        ) { b -> DrivePickFilesPage(session, navController, b) }
        graph.page("me/update-history") { UpdateHistoryPage(app, navController) }
        graph.page("me/notifications") { NotificationSettingsPage(session, navController) }
        graph.page("me/appearance") { AppearancePage(navController) }
        graph.page("me/font-size") { FontSizePage(navController) }
        graph.page("me/qr") { MyQrPage(session, navController) }
        graph.page("me/profile") { ProfileEditPage(session, navController, tapNav) }
        graph.page("me/work-status") { WorkStatusPage(session, navController) }
        graph.page("me/im-id") { ImIdPage(session, navController) }
        graph.page("me/phone") { PhonePage(app, session, navController) }
        graph.page("me/password") { PasswordPage(session, app, navController) }
        // at is optional and defaults to 0. The literal routes "chat/quick-phrases" and
        // "chat/{cid}/info" sit alongside this pattern, so a cid value should not collide with
        // those literal segments.
        graph.page(
            "chat/{cid}?at={at}",
            listOf(
                navArgument("cid") { type = NavType.LongType },
                navArgument("at") { type = NavType.LongType; defaultValue = 0L },
            ),
        ) { b -> ChatPage(app, session, navController, onItem, tapNav, b) }
        graph.page(
            "chat/{cid}/info",
            listOf(navArgument("cid") { type = NavType.LongType }),
        ) { b -> ChatInfoPage(session, navController, onItem, tapNav, b) }
        graph.page(
            "profile/{userId}",
            listOf(navArgument("userId") { type = NavType.LongType }),
        ) { b -> UserProfilePage(session, navController, onSelect, tapNav, b) }
        graph.page(
            "group/{gid}/notice",
            listOf(navArgument("gid") { type = NavType.LongType }),
        ) { b -> GroupNoticePage(session, navController, b) }
        // The bare group route is distinguished from "group/{gid}/notice", "group/{gid}/members"
        // and "group/{gid}/qrcode" only by the extra segment.
        graph.page(
            "group/{gid}",
            listOf(navArgument("gid") { type = NavType.LongType }),
        ) { b -> GroupInfoPage(session, navController, tapNav, onItem, b) }
        // transfer and admins are optional and default to "", so "group/g1/members" is a valid
        // call.
        graph.page(
            "group/{gid}/members?transfer={transfer}&admins={admins}",
            listOf(
                navArgument("gid") { type = NavType.LongType },
                navArgument("transfer") { type = NavType.StringType; defaultValue = "" },
                navArgument("admins") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { b -> GroupMembersPage(session, navController, onItem, b) }
        // mode is required and gid defaults to 0. The page reports picks through onSelect.
        graph.page(
            "pick/{mode}?gid={gid}",
            listOf(
                navArgument("mode") { type = NavType.StringType },
                navArgument("gid") { type = NavType.LongType; defaultValue = 0L },
            ),
        ) { b -> PickPage(session, navController, onSelect, b) }
        graph.page("groups") { GroupsPage(session, navController, tapNav) }
        // Shared by the four viewer dialogs below. usePlatformDefaultWidth = false lets the dialog
        // content span the full width instead of the platform's narrower default.
        // decorFitsSystemWindows = false lets it draw behind the system bars.
        val bgDialogProps = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        // A dialog destination is shown over the entry beneath it, which stays on the back stack.
        // Popping the dialog returns to that screen without recreating it.
        graph.dialog(
            "image/{localId}",
            listOf(navArgument("localId") { type = NavType.LongType }),
            dialogProperties = bgDialogProps,
        ) { backStackEntry ->
            LocalImageViewerPage(session, app, navController, onItem, tapNav, backStackEntry)
        }
        graph.dialog(
            "viewer?url={url}",
            listOf(navArgument("url") { type = NavType.StringType }),
            dialogProperties = bgDialogProps,
        ) { b ->
            ImageViewerPage(session, app, navController, onItem, tapNav, b)
        }
        // images is required and start defaults to 0, so the list viewer opens at its first item
        // when no start is given.
        graph.dialog(
            "viewer/list?images={images}&start={start}",
            listOf(
                navArgument("images") { type = NavType.StringType },
                navArgument("start") { type = NavType.IntType; defaultValue = 0 },
            ),
            dialogProperties = bgDialogProps,
        ) { b ->
            ImageDetailsPage(session, app, navController, onItem, tapNav, b)
        }
        graph.dialog(
            "viewer/video?content={content}",
            listOf(navArgument("content") { type = NavType.StringType }),
            dialogProperties = bgDialogProps,
        ) { b ->
            VideoViewerPage(session, app, navController, onItem, tapNav, b)
        }
        // index defaults to -1, local and fav to 0 and path to "". The viewer therefore receives -1
        // whenever no index is supplied in the route.
        graph.dialog(
            "viewer/record?local={local}&fav={fav}&path={path}&index={index}",
            listOf(
                navArgument("local") { type = NavType.LongType; defaultValue = 0L },
                navArgument("fav") { type = NavType.LongType; defaultValue = 0L },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
                navArgument("index") {
                    type = NavType.IntType
                    defaultValue = -1
                },
            ),
            dialogProperties = bgDialogProps,
        ) { backStackEntry ->
            RecordViewerPage(session, app, navController, onItem, tapNav, backStackEntry)
        }
        // The avatar viewer is a full page destination rather than a dialog, so it does not use
        // bgDialogProps.
        graph.page(
            "avatar/view?url={url}",
            listOf(navArgument("url") { type = NavType.StringType }),
        ) { b ->
            AvatarViewerPage(app, session, navController, onItem, tapNav, b)
        }
        // uri is optional and defaults to "". As with the login routes, an extra lambda that pops
        // the back stack is passed to page.
        graph.page(
            "avatar/crop?uri={uri}",
            listOf(navArgument("uri") {
                type = NavType.StringType
                defaultValue = ""
            }),
            { navController.popBackStack() },
        ) { AvatarCropPage(session, navController) }
    }
}
