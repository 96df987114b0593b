/*
 * Adapts a CaptchaPrompter into a (ComposerImpl, Int) function that draws CaptchaOverlay with it
 * in the given composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

internal class CaptchaOverlayLambda(
    private val prompter: CaptchaPrompter,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        (::CaptchaOverlay as (CaptchaPrompter, Composer, Int) -> Unit)(prompter, p1, updateChangedFlags(7))
    }
}
