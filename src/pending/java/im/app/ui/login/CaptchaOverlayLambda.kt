/*
 * Adapts a CaptchaPrompter into a (ComposerImpl, Int) function that draws CaptchaOverlay with it
 * in the given composer.
 */
package im.app.ui.login

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class CaptchaOverlayLambda(
    private val prompter: CaptchaPrompter,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        CaptchaOverlay(prompter, p1, AnchoredGroupPath.updateChangedFlags(7))
    }
}
