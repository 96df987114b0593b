/*
 * Renders one of four account destinations for a back stack entry, choosing the screen by the kind
 * code and wiring each screen's exit callback to pop the navigation back stack.
 */
package im.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import im.app.ui.me.AccountInvitesScreen
import im.app.ui.me.SwitchAccountScreen
import im.app.ui.me.UpdateHistoryScreen
import im.app.ui.migrate.MigrateFlowScreen

/**
 * Navigation destination content for the account screens; [kind] selects which
 * screen is shown for the back stack entry.
 */
internal class NavEntryScreen(
    private val app: ImApplication,
    private val nav: NavHostController,
    private val kind: kotlin.Int,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Only 0, 1 and 2 are matched, so every other value, not just UPDATE_HISTORY, shows the
        // update history screen.
        when (kind) {
            0 -> SwitchAccountScreen(
                graph = app.graph,
                onBack = remember(nav) { { nav.popBackStack() } },
                onAddAccount = remember(nav) { { nav.popBackStack() } },
            )
            // Migrate and invites pop only while their own entry is on top, so a late exit after
            // another screen was pushed, or after this one left, does nothing.
            1 -> MigrateFlowScreen(
                controller = app.graph.migrate,
                onClose = remember(nav, entry) { { if (nav.currentBackStackEntry == entry) nav.popBackStack() } },
            )
            2 -> AccountInvitesScreen(
                graph = app.graph,
                onBack = remember(nav, entry) { { if (nav.currentBackStackEntry == entry) nav.popBackStack() } },
            )
            else -> UpdateHistoryScreen(
                graph = app.graph,
                onBack = remember(nav) { { nav.popBackStack() } },
            )
        }
    }

    companion object {
        const val SWITCH_ACCOUNT: kotlin.Int = 0
        const val MIGRATE: kotlin.Int = 1
        const val ACCOUNT_INVITES: kotlin.Int = 2
        const val UPDATE_HISTORY: kotlin.Int = 3
    }
}
