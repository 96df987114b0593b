/*
 * Fetches the signed-in user, stores its next allowed ID change time and applies it to the
 * profile. Other failures are only logged.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import im.app.AccountSession
import im.core.model.ImLog
import im.data.network.UserDto
import java.util.concurrent.CancellationException

internal suspend fun loadImIdProfile(
    account: AccountSession,
    nextChangeAt: MutableLongState,
) {
    // runCatching also catches cancellation, so onFailure rethrows it.
    runCatching {
        account.userApi.http.get("/users/me", UserDto.serializer(), emptyMap())
    }.onSuccess { me ->
        nextChangeAt.longValue = me.imIdNextChangeAt
        MyProfile.applySelf(account, me)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        ImLog.sink.log('W', "MyProfile", "load me failed", e)
    }
}
