/*
 * Route wrappers of the workbench part for AccountNavGraph: all apps, a mini app, a bot's home,
 * announcements and the calendar. Each reads its route's arguments and calls the screen with
 * callbacks that navigate to the other routes.
 */
package im.app

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import im.app.ui.announce.AnnouncementDetailScreen
import im.app.ui.announce.AnnouncementListScreen
import im.app.ui.calendar.CalendarAttendeesScreen
import im.app.ui.calendar.CalendarEditScreen
import im.app.ui.calendar.CalendarEventScreen
import im.app.ui.calendar.CalendarScreen
import im.app.ui.container.AppContainerScreen
import im.app.ui.location.LocationPickerScreen
import im.app.ui.workbench.AppHomeScreen
import im.app.ui.workbench.WorkbenchAppsScreen
import im.core.presentation.CalendarPrefill
import im.core.model.CalendarLocation

/** Route "workbench/apps". */
@Composable
fun WorkbenchPage(session: AccountSession, navController: NavHostController) {
    WorkbenchAppsScreen(session, { navController.popBackStack() }, { appId -> navController.navigateToApp(appId) })
}

/** Route "app/{appId}?path={path}": the app in the container; conversations it opens go to chat. */
@Composable
fun AppOpenScreen(appId: Long, path: String, session: AccountSession, app: ImApplication, navController: NavHostController) {
    AppContainerScreen(app, session, appId, path, { navController.popBackStack() }, { route -> navController.navigate(route) })
}

/** Route "app-home/{botId}". */
@Composable
fun BotHomePage(navController: NavHostController, tapNav: TapNav, session: AccountSession, botId: Long) {
    AppHomeScreen(
        session, botId, { navController.popBackStack() }, { route -> tapNav.open(route) },
        { cid ->
            navController.popBackStack()
            tapNav.open("chat/$cid")
        },
    )
}

/** Route "announcements". */
@Composable
fun AnnouncementsPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    AnnouncementListScreen(session, { navController.popBackStack() }, { id -> tapNav.open("announcements/$id") })
}

/** Route "announcements/{id}". */
@Composable
fun AnnouncementDetailPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    val id = remember { navController.currentBackStackEntry?.arguments?.getLong("id") ?: 0L }
    AnnouncementDetailScreen(session, id, { navController.popBackStack() }, { url -> tapNav.open("web?url=" + Uri.encode(url)) })
}

/** Route "calendar". */
@Composable
fun CalendarPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    CalendarScreen(
        session, { navController.popBackStack() },
        { id -> tapNav.open("calendar/event/$id") },
        { day -> tapNav.open(Routes.calendarEdit(0L, day)) },
    )
}

/** Route "calendar/event/{id}". */
@Composable
fun CalendarEventDetailPage(session: AccountSession, navController: NavHostController, tapNav: TapNav) {
    val id = remember { navController.currentBackStackEntry?.arguments?.getLong("id") ?: 0L }
    CalendarEventScreen(
        session, id, { navController.popBackStack() },
        { eventId -> tapNav.open(Routes.calendarEdit(eventId)) },
        { uid -> tapNav.open("profile/$uid") },
        { cid -> tapNav.open("chat/$cid") },
        { url -> tapNav.open("web?url=" + Uri.encode(url)) },
        { eventId -> tapNav.open("calendar/event/$eventId/attendees") },
    )
}

/** Route "calendar/event/{id}/attendees". */
@Composable
fun CalendarAttendeesPage(session: AccountSession, navController: NavHostController, onItem: (String) -> Unit) {
    val id = remember { navController.currentBackStackEntry?.arguments?.getLong("id") ?: 0L }
    CalendarAttendeesScreen(session, id, { navController.popBackStack() }, { uid -> onItem("profile/$uid") })
}

/**
 * Route "calendar/edit?id&day&book&msg". The place picked on the map comes back under
 * "calendar_place" as [lat, lng, name, address]; a prefill from a message under "calendar_prefill"
 * as [title, notes, has place ("1"), place name, address, lat, lng].
 */
@Composable
fun CalendarEditPage(session: AccountSession, tapNav: TapNav, navController: NavHostController) {
    val entry = remember { navController.currentBackStackEntry } ?: return
    val args = entry.arguments
    val handle = entry.savedStateHandle
    val place = remember(handle) { handle.getStateFlow<List<String>?>("calendar_place", null) }
    val prefill = remember(handle) {
        handle.get<List<String>>("calendar_prefill")?.takeIf { it.size >= 7 }?.let { p ->
            val location = if (p[2] == "1") {
                CalendarLocation(p[3], p[4], p[5].toDoubleOrNull() ?: 0.0, p[6].toDoubleOrNull() ?: 0.0)
            } else null
            CalendarPrefill(p[0], p[1], location)
        }
    }
    val fromMessage = args?.getInt("msg") == 1
    CalendarEditScreen(
        session, args?.getLong("id") ?: 0L, args?.getLong("day") ?: 0L, args?.getInt("book") == 1, prefill, place,
        { navController.navigate("calendar/location") },
        { handle["calendar_place"] = null },
        { navController.popBackStack() },
        { eventId ->
            navController.popBackStack()
            // Right after the pop the page below is still entering, so TapNav would skip the open.
            if (!fromMessage && navController.currentBackStackEntry?.destination?.route != "calendar/event/{id}") {
                navController.navigate("calendar/event/$eventId")
            }
        },
        { navController.popBackStack() },
    )
}

/** Route "calendar/location": the picked place goes back to the editor under "calendar_place". */
@Composable
fun CalendarLocationPicker(session: AccountSession, app: ImApplication, navController: NavHostController) {
    LocationPickerScreen(session, 0L, app.graph.media, { navController.popBackStack() }) { place ->
        navController.previousBackStackEntry?.savedStateHandle?.set(
            "calendar_place",
            listOf(place.latitude.toString(), place.longitude.toString(), place.name, place.address),
        )
        navController.popBackStack()
    }
}
