/*
 * A no-argument callback that shows user's avatar through navigator.view; both variant branches
 * make the same call, so variant has no effect.
 */
package im.app.ui.profile

import im.app.ui.components.AvatarNavigator
import im.core.model.User

public class ProfileScreenKtExternalSyntheticLambda21(
    public val navigator: AvatarNavigator,
    public val user: User,
    public val variant: Int,
) : Function0<Unit> {
    public override fun invoke() {
        when (this.variant) {
            0 -> navigator.view(user.avatar)
            else -> navigator.view(user.avatar)
        }
    }
}
