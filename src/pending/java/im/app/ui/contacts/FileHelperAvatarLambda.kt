/*
 * Draws a file-helper avatar at size 40 through FileHelperAvatar__orJrPs, or skips to the group
 * end when composition allows.
 */
package im.app.ui.contacts

import androidx.compose.runtime.Composer

import im.app.ui.components.FileHelperAvatar__orJrPs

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
            FileHelperAvatar__orJrPs(40, null, composer, 6)
        }
    }
}
