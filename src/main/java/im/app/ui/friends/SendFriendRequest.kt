/*
 * Wraps the friends request call so that any failure other than cancellation shows as a toast
 * rather than propagating.
 */
package im.app.ui.friends

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import java.util.concurrent.CancellationException
import im.app.FriendRepository

/**
 * Sends a friend request to [uid] with the given greeting [text], surfacing
 * errors as a toast.
 */
internal suspend fun sendFriendRequest(
    account: AccountSession, uid: Long, text: String, busy: MutableState<Boolean>,
) {
    // The busy flag is cleared on every exit, including cancellation.
    try {
        account.friends.request(uid, text)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Toasts.show(FriendRepository.errorText(e)) }
    finally { busy.value = false }
}
