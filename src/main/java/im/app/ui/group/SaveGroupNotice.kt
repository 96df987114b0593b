/*
 * Sends an edited group notice through the client's rename call, writing results into caller-owned
 * Compose state and checking a shared one-element flag, so this coroutine can safely outlive its
 * screen.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.sync.GroupResult

// Saves the edited text; on failure shows an error and, if the screen is still alive,
// reopens the editor with the text. The busy flag is cleared in every case.
internal suspend fun saveGroupNotice(
    account: AccountSession,
    groupId: Long,
    text: String,
    alive: BooleanArray,
    draftDelegate: MutableState<String>,
    editingDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        val result = account.client.groups.rename(groupId, null, text)
        if (result is GroupResult.Failed) {
            Toasts.show(groupError(result, false))
            // Checked after the suspending rename, so a screen disposed meanwhile is never
            // reopened.
            if (alive[0]) {
                draftDelegate.value = text
                editingDelegate.value = true
            }
        }
    } finally {
        // Also runs when rename throws or the coroutine is cancelled, so busy never sticks.
        busyDelegate.value = false
    }
}
