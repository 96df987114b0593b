/*
 * Draws a file-helper avatar at size 40 through FileHelperAvatar, or skips to the group
 * end when composition allows.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app.ui.contacts

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import im.app.ui.components.FileHelperAvatar

internal object FileHelperAvatarLambda : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed and the composer allows skipping: reuse the previous group.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Size is fixed at 40 for every use of this lambda.
            (@androidx.compose.runtime.Composable { FileHelperAvatar(40.dp, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
        }
    }
}
