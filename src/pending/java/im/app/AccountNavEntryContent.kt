/*
 * Registers the account-scoped destinations on a navigation graph, each bound to one route in
 * AppRoutes. Each destination reads its route arguments from the back stack entry, builds its
 * screen with the shared account session, and passes the screen positional callbacks. Callbacks
 * that move within this graph call the NavHostController directly, and the rest go through TapNav.
 * Two destinations also share state through their entry's saved state handle: the feedback list
 * reads a refresh flag, and the calendar editor reads a chosen place and a prefill list stored
 * under fixed keys.
 */
package im.app

import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import im.app.ui.calendar.CalendarEditScreen
import im.app.ui.calendar.CalendarEventScreen
import im.core.model.CalendarLocation
import im.core.presentation.CalendarPrefill
import kotlinx.coroutines.flow.StateFlow

/**
 * 账号作用域内的各路由目的地：日历、反馈、隐私、个人资料、群组、应用主页、公告、会议与消息提醒。
 */
internal fun NavGraphBuilder.accountSignedInScreenSection(
    account: AccountSession,
    nav: TapNav,
    controller: NavHostController,
) {
    composable(AppRoutes.CALENDAR) { entry ->
        CalendarScreen(
            account = account,
            {
                // 仅在当前目的地处于前台时出栈，避免重复点击连续返回
                if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.popBackStack()
                }
            },
            { eventId -> nav.openCalendarEvent(eventId) },
            { day -> nav.newCalendarEvent(day) },
        )
    }
    // The flag starts as false when the key is absent, and the list screen receives its current
    // value on every recomposition.
    composable(AppRoutes.FEEDBACK) { entry ->
        val refresh = entry.savedStateHandle
            .getStateFlow("feedback_refresh", false)
            .collectAsStateWithLifecycle()
        FeedbackListScreen(
            account = account,
            { controller.popBackStack() },
            { feedbackId -> nav.openFeedback(feedbackId) },
            refresh.value,
            { entry.savedStateHandle["feedback_refresh"] = false },
        )
    }
    composable(AppRoutes.FEEDBACK_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        FeedbackDetailScreen(
            account = account,
            id,
            { controller.popBackStack() },
            { controller.navigate(AppRoutes.FEEDBACK_NEW) },
            { link -> nav.openLink(link) },
        )
    }
    composable(AppRoutes.PRIVACY) {
        PrivacyScreen(
            account = account,
            { controller.popBackStack() },
            { nav.openPrivacyPolicy() },
        )
    }
    composable(AppRoutes.CALENDAR_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        CalendarEventScreen(
            account = account,
            id,
            { controller.popBackStack() },
            { eventId -> nav.editCalendarEvent(eventId) },
            { userId -> nav.openUserProfile(userId) },
            { chatId -> nav.openChat(chatId) },
            { link -> nav.openLink(link) },
        )
    }
    composable(AppRoutes.MY_PROFILE) {
        MyProfileScreen(
            account = account,
            { controller.popBackStack() },
            { nav.editProfile() },
            { nav.openQrCode() },
            { nav.openSettings() },
            { nav.openAccountSecurity() },
        )
    }
    composable(AppRoutes.MY_GROUPS) {
        MyGroupsScreen(
            account = account,
            { controller.popBackStack() },
            { chatId -> nav.openChat(chatId) },
        )
    }
    composable(AppRoutes.CALENDAR_EDIT) { entry ->
        val handle = entry.savedStateHandle
        // remember keyed on the handle keeps one StateFlow across recompositions; it emits null
        // until something is stored under "calendar_place".
        val placeFlow: StateFlow<CalendarLocation?> = remember(handle) {
            handle.getStateFlow<CalendarLocation?>("calendar_place", null)
        }
        // Only the value 1 counts as opened from a message; this decides what happens after a
        // save.
        val fromMessage = entry.arguments!!.getInt("msg") == 1
        // 预填格式：[标题, 描述, 是否带地点("1"), 地点名, 地址, 纬度, 经度]
        val prefill = remember(handle) {
            val parts = handle.get<List<String>>("calendar_prefill")
            // Lists shorter than seven items give no prefill at all rather than a partial one.
            if (parts != null && parts.size >= 7) {
                // Any marker other than "1" drops the place, even if parts 3 to 6 hold values.
                val location = if (parts[2] == "1") {
                    CalendarLocation(
                        parts[5].toDoubleOrNull() ?: 0.0,
                        parts[6].toDoubleOrNull() ?: 0.0,
                        parts[3],
                        parts[4],
                    )
                } else {
                    null
                }
                CalendarPrefill(parts[0], parts[1], location)
            } else {
                null
            }
        }
        val id = entry.arguments!!.getLong("id")
        val day = entry.arguments!!.getLong("day")
        // A missing "book" key reads as 0, which gives false.
        val book = entry.arguments!!.getInt("book") == 1
        CalendarEditScreen(
            account = account,
            id,
            day,
            book,
            prefill,
            placeFlow,
            { handle.set<CalendarLocation?>("calendar_place", null) },
            { nav.openMeetingRooms() },
            { controller.navigate(AppRoutes.CALENDAR_PLACE_PICKER) },
            { eventId ->
                controller.popBackStack()
                // The editor is popped first, so the event detail takes its place on the stack;
                // when opened from a message, saving only returns to the previous screen.
                if (!fromMessage) controller.navigate(AppRoutes.calendarDetail(eventId))
            },
            { controller.popBackStack() },
        )
    }
    composable(AppRoutes.APP_HOME) { entry ->
        val botId = entry.arguments!!.getLong("botId")
        AppHomeScreen(
            account = account,
            botId,
            { controller.popBackStack() },
            { route -> controller.navigate(route) },
            { chatId ->
                controller.popBackStack()
                // Popping app home before opening the chat means backing out of the chat skips app
                // home.
                nav.openChat(chatId)
            },
        )
    }
    composable(AppRoutes.TENANT_LINKS) {
        TenantLinksScreen(
            account = account,
            { controller.popBackStack() },
            { link -> nav.openLink(link) },
        )
    }
    composable(AppRoutes.ANNOUNCEMENT_LIST) {
        AnnouncementListScreen(
            account = account,
            { controller.popBackStack() },
            { announcementId -> nav.openAnnouncement(announcementId) },
        )
    }
    composable(AppRoutes.ANNOUNCEMENT_DETAIL) { entry ->
        val id = entry.arguments!!.getLong("id")
        AnnouncementDetailScreen(
            account = account,
            id,
            { controller.popBackStack() },
            { link -> nav.openLink(link) },
        )
    }
    composable(AppRoutes.MEETINGS) { entry ->
        MeetingsScreen(
            account = account,
            {
                // 仅在当前目的地处于前台时出栈，避免重复点击连续返回
                if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.popBackStack()
                }
            },
            { nav.createMeeting() },
            { nav.joinMeeting() },
            { meetingId -> nav.openMeeting(meetingId) },
            { nav.openMeetingHistory() },
            { eventId -> nav.openCalendarEvent(eventId) },
        )
    }
    composable(AppRoutes.MESSAGE_REMINDERS) {
        // Reminders are opened by both chat id and message id so the target message inside that
        // chat can be shown.
        MessageRemindersScreen(
            account = account,
            { controller.popBackStack() },
            { chatId, messageId -> nav.openMessage(chatId, messageId) },
        )
    }
}
