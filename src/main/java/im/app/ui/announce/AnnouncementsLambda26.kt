/*
 * Reruns one of two list composables with the captured items, click callback and modifier when
 * Compose recomposes the group.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.announce

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import im.app.ui.me.feedback.Screenshots

// Recomposition bodies of the list composables taking (items, onClick, modifier), picked by class id.
internal class AnnouncementsLambda26(private val items: List<*>, private val onClick: (Any?) -> Unit, private val modifier: Modifier, changed: Int, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Id 0 calls AnnouncementRows and any other id calls Screenshots; the two
        // branches pass different constant flags, 1 and 385.
        when (classId) {
            0 -> (::AnnouncementRows as (List<*>, (Any?) -> Unit, Modifier, Composer, Int) -> Unit)(items, onClick, modifier, composer, updateChangedFlags(1))
            else -> (::Screenshots as (List<*>, (Any?) -> Unit, Modifier, Composer, Int) -> Unit)(items, onClick, modifier, composer, updateChangedFlags(385))
        }
    }
}
