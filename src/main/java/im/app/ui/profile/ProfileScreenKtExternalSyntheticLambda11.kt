/*
 * Picks by variant one of three session actions for the user in userId and hands it, with scope,
 * errorState and busyState, to the ProfileScreen$run runner. Variants 0 and 1 also supply their
 * own error text builder, while any other variant uses the runner's default form.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.GroupQr
import kotlinx.coroutines.CoroutineScope

public class ProfileScreenKtExternalSyntheticLambda11(
    public val session: AccountSession,
    public val userId: Long,
    public val scope: CoroutineScope,
    public val errorState: MutableState<String?>,
    public val busyState: MutableState<Boolean>,
    public val variant: Int,
) : Function0<Unit> {
    public override fun invoke() {
        // The branches differ only in the error text passed and in the last number given to
        // AccountSessionOnConversationOpened11: 7 for variant 0, 8 for variant 1 and 9 otherwise.
        when (this.variant) {
            0 -> {
                val errorText = { e: Exception -> GroupQr.error(e) }
                val action: suspend () -> Unit = { session.friends.delete(userId) }
                profileRun(scope, errorState, busyState, errorText, action)
            }
            1 -> {
                val errorText = { e: Exception -> GroupQr.error(e) }
                val action: suspend () -> Unit = { session.blocks.block(userId) }
                profileRun(scope, errorState, busyState, errorText, action)
            }
            else -> {
                // Uses the runner's default error text.
                val action: suspend () -> Unit = { session.blocks.unblock(userId) }
                profileRun(scope, errorState, busyState, block = action)
            }
        }
    }
}
