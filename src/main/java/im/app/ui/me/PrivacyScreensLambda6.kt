/*
 * One composable lambda class serves nine destinations. classId picks the screen or sheet, and
 * each receives the same session, a back callback and a selection callback taking a value of any
 * type.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import im.app.AppGraph
import im.app.AccountSession
import im.app.ui.group.NearbyGroupScreen
import im.app.ui.contacts.TenantLinksScreen
import im.app.ui.group.MyGroupsScreen
import im.app.ui.friends.PhoneContactsScreen
import im.app.ui.announce.AnnouncementListScreen
import im.app.ui.workbench.WorkbenchAppsScreen
import im.app.ui.chat.RemindSheet

// Recomposes one of several account screens or sheets, picked by classId.
class PrivacyScreensLambda6(private val classId: Int, private val session: AccountSession, private val onBack: () -> Unit, private val onSelect: (Any) -> Unit) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Any classId above 7 or below 0 falls back to WorkbenchAppsScreen.
        when (classId) {
            0 -> BlockListScreen(session, onBack, onSelect)
            1 -> RemindSheet(session, onBack, onSelect)
            // This id renders the same sheet with the same arguments as classId 1.
            2 -> RemindSheet(session, onBack, onSelect)
            3 -> AnnouncementListScreen(session, onBack, onSelect)
            4 -> TenantLinksScreen(session, onBack, onSelect)
            5 -> PhoneContactsScreen(session, onBack, onSelect)
            6 -> MyGroupsScreen(session, onBack, onSelect)
            7 -> NearbyGroupScreen(session, onBack, onSelect)
            else -> WorkbenchAppsScreen(session, onBack, onSelect)
        }
    }
}
