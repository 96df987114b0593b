/*
 * Routes a recomposition callback to one of seven composables chosen by classId. Each gets the
 * stored target, the ComposerImpl taken from the first argument, and changed flags built from
 * flags. Any classId above 5 falls to the PcLoginPolling branch. Each branch casts target, so a
 * target that does not match its classId throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import im.app.AccountSession
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.FileBody
import im.app.ui.chat.LoadFailed
import im.app.ui.chat.StickerPage
import im.app.ui.drive.NodeIcon
import im.app.ui.home.AssistantButton
import im.app.ui.home.AssistantCell
import im.core.model.Message
import im.core.protocol.DriveNode

// Re-runs the selected composable with its captured target and changed flags on recomposition.
class ComposeContentHost(
    private val target: Any,
    private val flags: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {
    // The modifier variant always renders the load-failed placeholder.
    constructor(modifier: Modifier, i: Int, flags: Int) : this(modifier as Any, flags, 3)

    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        // Only the type of p2 is checked; its value is ignored.
        p2 as Int
        return when (classId) {
            // Most branches OR flags with 1 before updateChangedFlags, so flags 6 becomes 7, flags
            // 0 becomes 1, and an odd value stays as it is.
            0 -> (::FloatVoice as (CallManager.Ui, Composer, Int) -> Unit)(target as CallManager.Ui, composer, updateChangedFlags(flags or 1))
            1 -> (::StickerPage as (ChatViewModel, Composer, Int) -> Unit)(target as ChatViewModel, composer, updateChangedFlags(flags or 1))
            2 -> (::FileBody as (Message, Composer, Int) -> Unit)(target as Message, composer, updateChangedFlags(flags or 1))
            // LoadFailed instead gets updateChangedFlags(1).
            3 -> (@androidx.compose.runtime.Composable { LoadFailed(target as Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(1))
            4 -> (::NodeIcon as (DriveNode, Composer, Int) -> Unit)(target as DriveNode, composer, updateChangedFlags(flags or 1))
            5 -> (::AssistantCell as (AssistantButton, Composer, Int) -> Unit)(target as AssistantButton, composer, updateChangedFlags(flags or 1))
            else -> (::PcLoginPolling as (AccountSession, Composer, Int) -> Unit)(target as AccountSession, composer, updateChangedFlags(flags or 1))
        }
    }
}
