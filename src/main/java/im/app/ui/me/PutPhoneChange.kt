/*
 * Sends the new phone number and code as a PUT to the current user's phone endpoint and returns
 * the decoded UserDto.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.data.network.UserDto
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun putPhoneChange(
    account: AccountSession,
    phone: MutableState<String>,
    code: MutableState<String>,
    verifyId: String?,
) = account.userApi.http.put(
    "/users/me/phone",
    buildJsonObject {
        put("phone", phone.value)
        put("code", code.value)
        // verify_id is included only when a non-null verifyId is passed.
        verifyId?.let { put("verify_id", it) }
    },
    UserDto.serializer(),
)
