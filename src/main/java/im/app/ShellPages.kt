/*
 * Builds the home shell: a content area that switches on the selected tab id, and a bottom bar
 * filtered by the account's drive and assistant flags. The selected id survives recreation, but
 * the "me" drawer's open flag does not. Tapping a bar item either changes the tab, opens the
 * drawer (id 3) or opens the assistant route (id 5), so those two ids are never stored as the tab.
 * Most targets open through TapNav. Apps go through navigateToApp, and the drive tab is wrapped by
 * DrivePage. MessageRemindersPage opens a chat, jumping to a message when one is given.
 */
package im.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.jk.im.R
import im.app.reminders.MessageRemindersScreen
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.contacts.ContactsScreen
import im.app.ui.drive.DriveHomeScreen
import im.app.ui.conversations.ConversationsScreen
import im.app.ui.home.MeEntries
import im.app.ui.home.Tab
import im.app.ui.me.MeDrawer
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.workbench.WorkbenchCardActions
import im.app.ui.workbench.WorkbenchScreen

/**
 * The tabs of the home page; the last one opens the "me" drawer instead of a page. The drive (4) and
 * assistant (5) tabs show only while the page entries allow them; the assistant one opens its page.
 */
private val HOME_TABS = listOf(
    Tab(0, R.drawable.ic_forum, R.drawable.ic_chat, "消息"),
    Tab(1, R.drawable.ic_contacts, R.drawable.ic_contacts, "通讯录"),
    Tab(2, R.drawable.ic_grid_view, R.drawable.ic_grid_view, "工作台"),
    Tab(4, R.drawable.ic_folder, R.drawable.ic_folder_fill, "云盘"),
    Tab(5, R.drawable.ic_star, R.drawable.ic_star, "助手"),
    Tab(3, R.drawable.ic_person, R.drawable.ic_person, "我"),
)

/** Route "home": the message, contacts and workbench tabs, and the "me" drawer. */
@Composable
fun HomePage(
    app: ImApplication,
    session: AccountSession,
    navController: NavHostController,
    onTapTarget: TapNav,
    onOpenSearch: () -> Unit,
    onOpenMessage: (String) -> Unit,
    publicSubscribed: MutableState<Boolean>,
) {
    val c = LocalImColors.current
    // Holds a Tab id, not a position in HOME_TABS. It starts at 0, the message tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Uses plain remember, so the drawer comes back closed after recreation.
    var meOpen by remember { mutableStateOf(false) }
    val driveOn by session.drive.enabled.collectAsStateWithLifecycle()
    val assistantOn by session.assistant.allowed.collectAsStateWithLifecycle()
    // A single lambda, so it can serve as both callbacks of PageBlockNav.
    val open: (String) -> Unit = { route -> onTapTarget.open(route) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        // The content takes all height left after the divider and the bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Id 0 shows messages, 1 contacts and 4 the drive. Every other value, in practice 2,
            // falls to the workbench.
            when (tab) {
                // A chat opened at a message adds the seq as the "at" query argument.
                0 -> ConversationsScreen(
                    session,
                    openChat = { cid -> open("chat/$cid") },
                    openChatAt = { cid, seq -> open("chat/$cid?at=$seq") },
                    openSearch = onOpenSearch,
                    addFriend = { open("friends/add") },
                    createGroup = { open("pick/CREATE_GROUP") },
                    nearbyGroup = { open("nearby-group") },
                    openPcLogin = { open("pc-login") },
                    openAnnouncements = { open("announcements") },
                    openAppNotify = { open("app-notify") },
                )
                // The file helper is opened as an ordinary chat of its conversation.
                1 -> ContactsScreen(
                    session,
                    openProfile = { u -> open("profile/${u.userId}") },
                    openMyGroups = { open("groups") },
                    openNewFriends = { open("friends/new") },
                    addFriend = { open("friends/add") },
                    openOrg = { open("org") },
                    openTenantLinks = { open("tenant-links") },
                    openSearch = onOpenSearch,
                    openFileHelper = { cid -> open("chat/$cid") },
                )
                // DrivePage receives the NavController and the drive screen as its content.
                4 -> DrivePage(navController) { DriveHomeScreen(session) }
                else -> WorkbenchScreen(
                    session,
                    openApp = { appId -> navController.navigateToApp(appId) },
                    openAnnouncement = { a -> open("announcements/${a.announcementId}") },
                    top = WorkbenchCardActions(
                        openCalendar = { open("calendar") },
                        newEvent = { open(Routes.calendarEdit(0L)) },
                        openMeetings = { open("meetings") },
                        openEvent = { id -> open("calendar/event/$id") },
                        joinMeeting = { open("meeting/join") },
                    ),
                    onMore = { open("workbench/apps") },
                    pageNav = PageBlockNav(open, open),
                )
            }
        }
        Divider()
        // navigationBarsPadding keeps the bar above the system navigation bar.
        Row(Modifier.fillMaxWidth().background(c.surface).navigationBarsPadding()) {
            // The list order is kept, not the id order. With the drive off and the assistant on,
            // the bar shows 0, 1, 2, 5, 3.
            for (t in HOME_TABS.filter { (it.id != 4 || driveOn) && (it.id != 5 || assistantOn) }) {
                // The tab is never 3 or 5, so those two items never show as selected.
                val selected = t.id == tab
                // Every item has weight 1, so the shown items share the bar's width equally.
                Column(
                    Modifier.weight(1f).clickable { if (t.id == 3) meOpen = true else if (t.id == 5) open(Routes.assistant(rise = true)) else tab = t.id }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected item uses its filled icon and the text color; the others use
                    // text4.
                    ImIcon(if (selected) t.iconSelected else t.icon, if (selected) c.text else c.text4, 24.dp)
                    Text(t.label, Modifier.padding(top = 2.dp), color = if (selected) c.text else c.text4, style = ImType.tag)
                }
            }
        }
    }
    // Composed after the Column, so it draws over the whole page. meOpen sets its visibility, and
    // its close callback clears the flag.
    MeDrawer(
        app, session, meOpen, { meOpen = false },
        MeEntries(
            profile = { open("me/profile") },
            qr = { open("me/qr") },
            status = { open("me/work-status") },
            favorites = { open("me/favorites") },
            downloads = { open("me/downloads") },
            reminders = { open("me/message-reminders") },
            help = { open("me/feedback") },
            settings = { open("me/settings") },
        ),
        openInvites = { open("me/account-invites") },
        nav = null,
    )
}

/** Route "me/message-reminders". */
@Composable
fun MessageRemindersPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // A seq above 0 opens the chat at that message, and 0 opens it plainly: cid 12 with seq 0
    // gives "chat/12".
    MessageRemindersScreen(
        session,
        { navController.popBackStack() },
        { cid, seq -> tapNav.open(if (seq > 0) "chat/$cid?at=$seq" else "chat/$cid") },
    )
}
