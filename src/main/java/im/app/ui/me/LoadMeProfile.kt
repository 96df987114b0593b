/*
 * Loads departments from the local org database into the state, then fetches the signed-in user
 * and applies it to the profile. Network failures are only logged.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.Department
import im.core.model.ImLog
import im.data.network.UserDto
import java.util.concurrent.CancellationException

internal suspend fun loadMyProfile(
    account: AccountSession,
    departments: MutableState<List<Department>>,
) {
    departments.value = account.db.org.departments()
    // Cancellation caught by runCatching is rethrown in onFailure.
    runCatching {
        account.userApi.http.get("/users/me", UserDto.serializer(), emptyMap())
    }.onSuccess {
        MyProfile.applySelf(account, it)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        ImLog.sink.log('W', "MyProfile", "load me failed", e)
    }
}
