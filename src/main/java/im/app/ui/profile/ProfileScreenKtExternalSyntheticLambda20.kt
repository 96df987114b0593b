/*
 * A no-argument callback over an int state in which every branch of variant, the else branch
 * included, makes the same call state.intValue = state.intValue + 1, so the chosen
 * variant never changes what invoke does.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableIntState

public class ProfileScreenKtExternalSyntheticLambda20(
    public val state: MutableIntState,
    public val variant: Int,
) : Function0<Unit> {
    public override fun invoke() {
        when (this.variant) {
            0 -> state.intValue = state.intValue + 1
            1 -> state.intValue = state.intValue + 1
            2 -> state.intValue = state.intValue + 1
            3 -> state.intValue = state.intValue + 1
            else -> state.intValue = state.intValue + 1
        }
    }
}
