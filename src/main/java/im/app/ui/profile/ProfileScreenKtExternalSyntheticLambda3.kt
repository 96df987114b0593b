/*
 * A callback that takes entered text, clears editState and then runs an AccountSessionSaveDraft2
 * action for session, userId and that text through ProfileScreen$run$default with scope,
 * errorState and busyState. Variant 0 passes 4 as the action's last number and any other variant
 * passes 3.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import kotlinx.coroutines.CoroutineScope

public class ProfileScreenKtExternalSyntheticLambda3(
    public val editState: MutableState<Any?>,
    public val session: AccountSession,
    public val userId: Long,
    public val scope: CoroutineScope,
    public val errorState: MutableState<String?>,
    public val busyState: MutableState<Boolean>,
    public val variant: Int,
) : Function1<String, Unit> {
    public override fun invoke(text: String) {
        when (this.variant) {
            0 -> {
                // The state is cleared before the runner is called, so it is null however the
                // action later ends.
                editState.value = null
                val action: suspend () -> Unit = { session.friends.request(userId, text) }
                profileRun(scope, errorState, busyState, block = action)
            }
            else -> {
                editState.value = null
                val action: suspend () -> Unit = { session.friends.accept(userId, text) }
                profileRun(scope, errorState, busyState, block = action)
            }
        }
    }
}
