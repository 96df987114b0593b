@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Wraps a call to ImageActions as a two-argument lambda whose first argument is the composer. It
 * forwards the captured application, session, image, callbacks and withActions flag.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication
import im.core.presentation.ViewerImage

/** Re-invokes [ImageActions] with the captured arguments. */
@Suppress("FunctionName")
internal class ImageActionsContent(
    private val application: ImApplication,
    private val session: AccountSession,
    private val image: ViewerImage,
    private val onClose: () -> Unit,
    private val onShare: (String) -> Unit,
    private val onSave: (String) -> Unit,
    private val withActions: Boolean,
    private val onDelete: (String) -> Unit,
    private val flags: Int,
    private val extraFlags: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The first argument must be a ComposerImpl, or this cast throws ClassCastException.
        p1 as ComposerImpl
        // The lowest bit of flags is always set before it goes through updateChangedFlags, while
        // extraFlags is passed unchanged.
        // Every argument is passed, so extraFlags (the defaults mask) is not needed.
        (@androidx.compose.runtime.Composable { ImageActions(application,
            session,
            image,
            onClose,
            onShare,
            onSave,
            withActions,
            onDelete) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, updateChangedFlags(flags or 1))
        // Returns Unit explicitly because the lambda type requires an Any? result.
        return Unit
    }
}
