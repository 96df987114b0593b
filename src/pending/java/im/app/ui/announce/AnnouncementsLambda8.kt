/*
 * Reruns AnnouncementHost with the captured session, flag and onChange callback when Compose
 * recomposes the group.
 */
package im.app.ui.announce

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import kotlin.math.AnnouncementHost

// Recomposition body of AnnouncementHost, shared by several call sites.
class AnnouncementsLambda8(private val session: AccountSession, private val flag: Boolean, private val onChange: (Any?) -> Unit, changed: Int, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // All three ids make the same call with the same constant flags, so the id does not change
        // the outcome.
        when (classId) {
            0 -> AnnouncementHost(session, flag, onChange, composer, updateChangedFlags(1))
            1 -> AnnouncementHost(session, flag, onChange, composer, updateChangedFlags(1))
            else -> AnnouncementHost(session, flag, onChange, composer, updateChangedFlags(1))
        }
    }
}
