/*
 * Composable navigation destinations for the member-administration screens. Each reads what it
 * needs from the NavBackStackEntry, builds a back callback that pops the NavHostController, and
 * renders its screen with the shared AccountSession and OrgAdminNav.
 */
package im.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import im.app.ui.orgadmin.AdminsScreen
import im.app.ui.orgadmin.LeftMembersScreen
import im.app.ui.orgadmin.MemberManageScreen
import im.app.ui.orgadmin.OrgAdminNav

class AccountNavScreen(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val orgAdminNav: OrgAdminNav,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle falls back to 0L, and Bundle.getLong also returns 0L when the
        // uid key is absent.
        val uid = entry.arguments?.getLong("uid") ?: 0L
        // Keying remember on nav keeps one lambda instance across recompositions, and a different
        // controller produces a fresh one.
        val back: () -> Unit = remember(nav) { { nav.popBackStack() } }
        MemberManageScreen(account, uid, back, orgAdminNav)
    }
}

class AccountNavScreen2(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val orgAdminNav: OrgAdminNav,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(entry: NavBackStackEntry) {
        val back: () -> Unit = remember(nav) { { nav.popBackStack() } }
        LeftMembersScreen(account, back, orgAdminNav)
    }
}

class AccountNavScreen3(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val orgAdminNav: OrgAdminNav,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(entry: NavBackStackEntry) {
        val back: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AdminsScreen(account, back, orgAdminNav)
    }
}
