/*
 * Renders one account-scoped screen for a navigation back-stack entry, choosing it by the integer
 * id fixed at construction. The invoke operator reads route arguments from the entry and passes
 * each screen the shared AccountSession and openUser callback. Back actions always pop the
 * NavHostController. Ids 0 through 8 each map to a distinct screen, and any other id falls through
 * to the phone contacts screen.
 */
package im.app

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.assistant.AssistantHistoryScreen
import im.app.ui.assistant.AssistantMemoryScreen
import im.app.ui.assistant.AssistantTasksScreen
import im.app.ui.calendar.CalendarAttendeesScreen
import im.app.ui.contacts.TenantLinkMembersScreen
import im.app.ui.friends.PhoneContactsScreen
import im.app.ui.group.GroupMembersScreen
import im.app.ui.group.PickMembersScreen
import im.app.ui.group.PickMode
import im.app.ui.me.BlockListScreen
import im.app.ui.meeting.MeetingDetailScreen

/** Lifts an AccountSession–scoped composable body into NavHost's NavBackStackEntry content lambda. */
class AccountNavContentScreens(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val openUser: (Long) -> Unit,
    /** Selects which account screen this entry renders. */
    private val classId: Int,
) {

    /**
     * Called as the NavHost content lambda for each composition of the entry, so the argument
     * reads below run again on every recomposition.
     */
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Every branch needs a non-null arguments bundle except 1, 2, 4 and the fallback, because
        // `!!` throws on a bundle-less entry.
        when (classId) {
            4 -> BlockListScreen(
                session = account,
                onBack = { nav.popBackStack() },
                openProfile = { openUser(it as Long) },
            )

            1 -> AssistantHistoryScreen(
                account = account,
                onBack = { nav.popBackStack() },
                onLoad = { account.assistant.recheck() },
                onOpenUser = { openUser(it ?: 0L) },
            )

            2 -> AssistantTasksScreen(
                account = account,
                onBack = { nav.popBackStack() },
                onLoad = { account.assistant.recheck() },
                onOpenUser = { openUser(it ?: 0L) },
            )

            3 -> {
                // Bundle.getLong returns 0 when "focus" is absent, so a route without it still
                // opens the memory screen with focus id 0.
                val focus = entry.arguments!!.getLong("focus")
                AssistantMemoryScreen(
                    account = account,
                    focusId = focus,
                    onBack = { nav.popBackStack() },
                    onLoad = { account.assistant.recheck() },
                    onOpenUser = { openUser(it ?: 0L) },
                )
            }

            7 -> {
                // The "mode" string must exactly match a PickMode constant name, or valueOf throws
                // IllegalArgumentException; a missing key fails earlier at `!!`.
                val mode = PickMode.valueOf(
                    value = entry.arguments!!.getString("mode")!!,
                )
                // As with other ids read here, a missing "gid" yields 0 rather than an error.
                val sourceGid = entry.arguments!!.getLong("gid")
                PickMembersScreen(
                    account = account,
                    mode = mode,
                    sourceGid = sourceGid,
                    onBack = { nav.popBackStack() },
                    openChat = openUser,
                )
            }

            8 -> TenantLinkMembersScreen(
                account = account,
                linkId = entry.arguments!!.getLong("linkId"),
                onBack = { nav.popBackStack() },
                onOpenUser = openUser,
            )

            5 -> CalendarAttendeesScreen(
                account = account,
                eventId = entry.arguments!!.getLong("id"),
                onBack = { nav.popBackStack() },
                onOpenUser = openUser,
            )

            // Unlike the other branches, this back action is guarded by the entry's lifecycle
            // state, not popped unconditionally.
            0 -> MeetingDetailScreen(
                account = account,
                meetId = entry.arguments!!.getLong("id"),
                onBack = {
                    // Only pop while this entry is still the active one, so repeated taps pop once
                    if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) nav.popBackStack()
                },
                onOpenUser = { openUser(it as Long) },
            )

            // The "transfer" flag feeds reelectAdmins and "admins" feeds adminMgmt; both default
            // to false when the route omits them.
            6 -> GroupMembersScreen(
                session = account,
                groupId = entry.arguments!!.getLong("gid"),
                transfer = entry.arguments!!.getBoolean(
                    "transfer",
                    false,
                ),
                onBack = { nav.popBackStack() },
                openProfile = openUser,
                admins = entry.arguments!!.getBoolean(
                    "admins",
                    false,
                ),
            )

            else -> PhoneContactsScreen(
                session = account,
                onBack = { nav.popBackStack() },
                openProfile = openUser,
            )
        }
    }
}
