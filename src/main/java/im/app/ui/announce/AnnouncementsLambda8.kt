/*
 * Reruns AnnouncementHost with the captured session, flag and onChange callback when Compose
 * recomposes the group.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.announce

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession

// Recomposition body of AnnouncementHost, shared by several call sites.
internal class AnnouncementsLambda8(private val session: AccountSession, private val flag: Boolean, private val onChange: (Any?) -> Unit, changed: Int, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {
    private val host = ::AnnouncementHost as (AccountSession, Boolean, (Any?) -> Unit, Composer, Int) -> Unit

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // All three ids make the same call with the same constant flags, so the id does not change
        // the outcome.
        when (classId) {
            0 -> host(session, flag, onChange, composer, updateChangedFlags(1))
            1 -> host(session, flag, onChange, composer, updateChangedFlags(1))
            else -> host(session, flag, onChange, composer, updateChangedFlags(1))
        }
    }
}
