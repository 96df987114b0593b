@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Recomposes ClearHistorySheet with the captured session, cid, scope, visibility, group flag,
 * dismiss callback and defaults. The composer's incoming changed argument is ignored.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer
import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope

class ChatInfoScreenKtExternalSyntheticLambda6(
    val session: AccountSession,
    val cid: Long,
    val scope: CoroutineScope,
    val visible: Boolean,
    val isGroup: Boolean,
    val onDismiss: Function0<Unit>,
    val changedFlags: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val impl = composer as ComposerImpl
        // Bit 0 is set on the stored flags before they pass through updateChangedFlags; the sheet
        // takes every argument, so defaults is not passed on.
        val updateChangedFlags = updateChangedFlags(changedFlags or 1)
        (::ClearHistorySheet as (AccountSession, Long, CoroutineScope, Boolean, Boolean, () -> Unit, Composer, Int) -> Unit)(session, cid, scope, visible, isGroup, onDismiss, impl, updateChangedFlags)
        return Unit
    }
}
