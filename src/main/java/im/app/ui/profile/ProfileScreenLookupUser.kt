/*
 * Checks whether userId exists through account.org.lookup unless present is set, writing LOADING
 * into lookupState first and then FOUND, NOT_FOUND or FAILED.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.ImLog
import java.util.concurrent.CancellationException

public class ProfileScreenLookupUser(
    public val present: Boolean,
    public val account: AccountSession,
    public val userId: Long,
    public val lookupState: MutableState<UserLookup>,
) {
    suspend fun run() {
        // Nothing to look up when present is set.
        if (present) return
        lookupState.value = UserLookup.LOADING
        val result = try {
            if (account.org.lookup(userId)) UserLookup.FOUND else UserLookup.NOT_FOUND
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Profile", "look up user $userId failed: ${e.message}", null)
            UserLookup.FAILED
        }
        lookupState.value = result
    }
}
