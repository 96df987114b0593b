@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda that calls ImageViewer again with the arguments captured when it was created, so
 * a recomposition repeats the original call.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication
import im.core.presentation.ViewerImage

/** 重组时重新调用 [ImageViewer]。 */
internal class ImageViewerScreenKtExternalSyntheticLambda35(
    val application: ImApplication,
    val session: AccountSession,
    val images: List<ViewerImage>,
    val index: Int,
    val onDismiss: () -> Unit,
    val firstAction: (String) -> Unit,
    val secondAction: (String) -> Unit,
    val thirdAction: (String) -> Unit,
    val changed: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, force: Int) {
        // Bit 0 is set on the saved changed flags before they go through updateChangedFlags and
        // are handed to ImageViewer with the composer.
        val updateChangedFlags = updateChangedFlags(changed or 1)
        (::ImageViewer as (ImApplication, AccountSession, List<ViewerImage>?, Int, () -> Unit, (String) -> Unit, (String) -> Unit, (String) -> Unit, Composer, Int) -> Unit)(application, session, images, index, onDismiss, firstAction, secondAction, thirdAction, composer, updateChangedFlags)
    }
}
