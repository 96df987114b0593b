/*
 * Starts a share pick by calling pick on the scope with an empty preselection, passing the states
 * and callbacks through unchanged.
 */
package im.app.ui.meeting

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.ui.container.ConversationInfo
import im.app.ui.container.ConversationPickRequest

import kotlinx.coroutines.CoroutineScope

fun launchSharePick(
    scope: CoroutineScope,
    picker: MutableState<ConversationPickRequest?>,
    onDone: () -> Unit,
    opening: MutableState<Boolean>,
    account: AccountSession,
    confirm: MutableState<List<ConversationInfo>?>,
) {
    // runSharePick passes its earlier targets here instead when it retries.
    scope.pick(picker, onDone, opening, account, confirm, emptyList())
}
