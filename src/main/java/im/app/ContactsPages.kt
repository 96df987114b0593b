/*
 * The route wrappers of the contacts part (contacts, friends, groups, the org chart and its admin
 * pages, scan, location): each takes what its route in AccountNavGraph gives and calls its screen,
 * turning the screen's callbacks into navigation.
 */
package im.app

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.contacts.TenantLinkMembersScreen
import im.app.ui.contacts.TenantLinksScreen
import im.app.ui.friends.AddFriendScreen
import im.app.ui.friends.NewFriendsScreen
import im.app.ui.friends.PhoneContactsScreen
import im.app.ui.group.GroupJoinScreen
import im.app.ui.group.GroupMembersScreen
import im.app.ui.group.GroupNoticeScreen
import im.app.ui.group.GroupQrScreen
import im.app.ui.group.GroupSettingsScreen
import im.app.ui.group.MyGroupsScreen
import im.app.ui.group.NearbyGroupScreen
import im.app.ui.group.PickMembersScreen
import im.app.ui.group.PickMode
import im.app.ui.location.LocationPickerScreen
import im.app.ui.location.LocationViewScreen
import im.app.ui.org.OrgTreeScreen
import im.app.ui.orgadmin.AdminRoleScreen
import im.app.ui.orgadmin.AdminsScreen
import im.app.ui.orgadmin.DeptSettingsScreen
import im.app.ui.orgadmin.JoinInvitesScreen
import im.app.ui.orgadmin.LeftMembersScreen
import im.app.ui.orgadmin.MemberFormScreen
import im.app.ui.orgadmin.MemberManageScreen
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.scan.ScanScreen
import im.app.ui.scan.WebPreviewScreen
import im.core.presentation.Place
import java.net.URI
import java.util.Locale

/** The back stack entry of the destination being composed. */
@Composable
private fun currentEntry(): NavBackStackEntry? = LocalViewModelStoreOwner.current as? NavBackStackEntry

/**
 * Reads a Long argument from the entry's bundle. A null entry, a missing bundle or a missing key
 * all give 0L, so an id of 0 cannot be told apart from an absent one.
 */
private fun NavBackStackEntry?.long(name: String): Long = this?.arguments?.getLong(name) ?: 0L

/**
 * Reads a String argument the same way. A null entry or a missing key gives "".
 */
private fun NavBackStackEntry?.string(name: String): String = this?.arguments?.getString(name).orEmpty()

@Composable
fun NearbyGroupPage(session: AccountSession, navController: NavHostController) {
    // Back goes straight to popBackStack. Joining a group pops this page before opening the chat,
    // so Back from the chat skips the nearby page.
    NearbyGroupScreen(session, { navController.popBackStack() }) { cid ->
        navController.popBackStack()
        navController.navigate("chat/$cid")
    }
}

@Composable
fun GroupQrPage(session: AccountSession, app: ImApplication, navController: NavHostController) {
    // If the ViewModelStoreOwner is not a back stack entry, currentEntry() is null and the gid
    // passed is 0.
    GroupQrScreen(session, currentEntry().long("gid"), app.graph.media) { navController.popBackStack() }
}

@Composable
fun GroupJoinPage(session: AccountSession, navController: NavHostController) {
    // The join code comes from the "code" argument, or is "" when absent. On success it pops then
    // navigates, as NearbyGroupPage does, so the join page is not returned to.
    GroupJoinScreen(session, currentEntry().string("code"), { navController.popBackStack() }) { cid ->
        navController.popBackStack()
        navController.navigate("chat/$cid")
    }
}

@Composable
fun TenantLinksPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // Back uses the controller directly, while opening a link goes through tapNav with the link's
    // linkId, for example "tenant-links/9".
    TenantLinksScreen(session, { navController.popBackStack() }) { link -> tapNav.open("tenant-links/${link.linkId}") }
}

@Composable
fun TenantLinkDetailPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit) {
    // A tapped member opens "profile/<uid>" through the controller itself, not through onItem or
    // tapNav.
    TenantLinkMembersScreen(session, currentEntry().long("linkId"), { navController.popBackStack() }) { uid ->
        navController.navigate("profile/$uid")
    }
}

@Composable
fun OrgPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit, orgAdminNav: OrgAdminNav) {
    // orgAdminNav is passed through untouched. Only the back and user-tap callbacks are turned
    // into routes here, and a tapped user opens "profile/<userId>".
    OrgTreeScreen(session, { navController.popBackStack() }, { user -> navController.navigate("profile/${user.userId}") }, orgAdminNav)
}

@Composable
fun OrgAdminMemberDetailScreen(navController: NavHostController, session: AccountSession, nav: OrgAdminNav, uid: Long) {
    // The org admin wrappers below take their ids as parameters rather than reading the back stack
    // entry. Each maps the screen's back action to popBackStack and hands OrgAdminNav on where the
    // screen takes one.
    MemberManageScreen(session, uid, { navController.popBackStack() }, nav)
}

@Composable
fun OrgAdminMemberFormScreen(navController: NavHostController, session: AccountSession, uid: Long, dept: Long) {
    // uid and dept go to the form unchanged. Only the finishing callback is bound here, and it
    // pops back.
    MemberFormScreen(session, uid, dept) { navController.popBackStack() }
}

@Composable
fun OrgAdminDeptScreen(navController: NavHostController, session: AccountSession, deptId: Long) {
    DeptSettingsScreen(session, deptId) { navController.popBackStack() }
}

@Composable
fun OrgAdminLeftScreen(navController: NavHostController, session: AccountSession, nav: OrgAdminNav) {
    LeftMembersScreen(session, { navController.popBackStack() }, nav)
}

@Composable
fun OrgAdminInvitesScreen(navController: NavHostController, session: AccountSession) {
    JoinInvitesScreen(session) { navController.popBackStack() }
}

@Composable
fun OrgAdminAdminsScreen(navController: NavHostController, session: AccountSession, nav: OrgAdminNav) {
    AdminsScreen(session, { navController.popBackStack() }, nav)
}

@Composable
fun OrgAdminRoleScreen(navController: NavHostController, session: AccountSession, uid: Long) {
    AdminRoleScreen(session, uid) { navController.popBackStack() }
}

@Composable
fun ScanPage(app: ImApplication, navController: NavHostController, onScan: (String) -> Unit, session: AccountSession) {
    // Links on the server's own host count as app codes.
    val host = runCatching { URI(app.graph.server.apiBase()).host }.getOrNull()?.lowercase(Locale.ROOT).orEmpty()
    // A scan that resolves to a route pops the scan page first, then navigates, so Back from the
    // result does not reopen the camera.
    ScanScreen(session, host, { navController.popBackStack() }, OtherAccountsAction(app, session, navController, 3) as (String) -> Unit) { route ->
        navController.popBackStack()
        navController.navigate(route)
    }
}

@Composable
fun LocationPickPage(session: AccountSession, app: ImApplication, navController: NavHostController, b: NavBackStackEntry) {
    // The cid comes from the entry handed in as b, not from currentEntry(). Only the back callback
    // is given to the picker.
    LocationPickerScreen(session, b.long("cid"), app.graph.media, { navController.popBackStack() })
}

@Composable
fun LocationViewPage(navController: NavHostController, b: NavBackStackEntry) {
    // Coordinates arrive as strings; a missing or non-numeric value becomes 0.0.
    val place = Place(
        b.string("lat").toDoubleOrNull() ?: 0.0,
        b.string("lng").toDoubleOrNull() ?: 0.0,
        b.string("name"),
        b.string("address"),
    )
    // For example, lat "31.2", lng "abc" and no name give Place(31.2, 0.0, "", "").
    LocationViewScreen(place) { navController.popBackStack() }
}

@Composable
fun NewFriendsPage(session: AccountSession, navController: NavHostController, onSelect: (String) -> Unit, onItem: (String) -> Unit, tapNav: TapNav) {
    // The screen's four open callbacks map in order to a profile, a chat, and the add-friend page.
    // All of them go through tapNav, while Back pops the controller.
    NewFriendsScreen(
        session,
        { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") },
        { cid -> tapNav.open("chat/$cid") },
        { tapNav.open("friends/add") },
    )
}

@Composable
fun AddFriendPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit, tapNav: TapNav) {
    // The callbacks after back map in order to a profile, scan, my QR code, the org chart and
    // phone contacts.
    AddFriendScreen(
        session,
        { navController.popBackStack() },
        { uid -> tapNav.open("profile/$uid") },
        { tapNav.open("scan") },
        { tapNav.open("me/qr") },
        { tapNav.open("org") },
        { tapNav.open("friends/phone-contacts") },
    )
}

@Composable
fun PhoneContactsPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit) {
    // A tapped contact navigates to "profile/<uid>" on the controller.
    PhoneContactsScreen(session, { navController.popBackStack() }) { uid -> navController.navigate("profile/$uid") }
}

@Composable
fun GroupNoticePage(session: AccountSession, navController: NavHostController, b: NavBackStackEntry) {
    // The gid is 0 when the route carries none.
    GroupNoticeScreen(session, b.long("gid")) { navController.popBackStack() }
}

@Composable
fun GroupInfoPage(session: AccountSession, navController: NavHostController, tapNav: TapNav, onItem: (String) -> Unit, b: NavBackStackEntry) {
    // The gid is read once and captured by every route-building lambda below. For example, gid 12
    // gives "group/12/members" and "pick/INVITE?gid=12".
    val gid = b.long("gid")
    GroupSettingsScreen(
        session, gid,
        onBack = { navController.popBackStack() },
        openProfile = { uid -> tapNav.open("profile/$uid") },
        openMembers = { tapNav.open("group/$gid/members") },
        openSearch = { cid -> tapNav.open("chat/$cid/search") },
        openQr = { tapNav.open("group/$gid/qrcode") },
        openInvite = { tapNav.open("pick/${PickMode.INVITE.name}?gid=$gid") },
        openNotice = { tapNav.open("group/$gid/notice") },
        // After leaving, neither the settings nor the chat behind it is of use.
        onLeft = { navController.popBackStack("home", false) },
    )
}

@Composable
fun GroupMembersPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit, b: NavBackStackEntry) {
    // Each flag is true only for the exact text "1" or "true". A missing argument gives "" and so
    // false, and "yes" is also false.
    GroupMembersScreen(
        session, b.long("gid"),
        transfer = b.string("transfer").let { it == "1" || it == "true" },
        onBack = { navController.popBackStack() },
        openProfile = { uid -> navController.navigate("profile/$uid") },
        admins = b.string("admins").let { it == "1" || it == "true" },
    )
}

@Composable
fun PickPage(session: AccountSession, navController: NavHostController, onSelect: (String) -> Unit, b: NavBackStackEntry) {
    // An unknown mode falls back to creating a group.
    val mode = runCatching { PickMode.valueOf(b.string("mode")) }.getOrDefault(PickMode.CREATE_GROUP)
    // The gid is 0 when absent. After picking, the picker is popped before the chat opens.
    PickMembersScreen(session, mode, b.long("gid"), { navController.popBackStack() }) { cid ->
        navController.popBackStack()
        navController.navigate("chat/$cid")
    }
}

@Composable
fun GroupsPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    // A tapped group opens its chat through tapNav.
    MyGroupsScreen(session, { navController.popBackStack() }) { cid -> tapNav.open("chat/$cid") }
}

@Composable
fun WebPage(navController: NavHostController, b: NavBackStackEntry) {
    // A missing url argument reaches the preview as "".
    WebPreviewScreen(b.string("url")) { navController.popBackStack() }
}
