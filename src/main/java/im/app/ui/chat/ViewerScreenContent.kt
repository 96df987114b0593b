@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Replays one of two viewer screens as a composable lambda. classId selects the screen, the single
 * content argument is cast to that screen's type, and the composer handed in is passed through
 * with the captured index and callbacks. Because the arguments live in fields, the same object can
 * be called again with only a composer.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.AccountSession
import im.app.ImApplication
import im.core.presentation.ViewerImage

/** Re-invokes [ChatRecordViewerScreen] (classId 0) or [ImageListViewerScreen] (otherwise) with the captured arguments. */
@Suppress("FunctionName", "UNCHECKED_CAST")
internal class ViewerScreenContent(
    private val application: ImApplication,
    private val session: AccountSession,
    private val content: Any?,
    private val index: Int,
    private val onBack: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onAction: (String) -> Unit,
    private val onExtra: (String) -> Unit,
    private val reserved: Int,
    private val classId: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // Any classId other than 0 takes the image-list path. With 0, content must be a
        // ChatRecordRef or the cast throws ClassCastException. On the list path only the List type
        // is checked at the cast, not its elements.
        when (classId) {
            0 -> (::ChatRecordViewerScreen as (ImApplication, AccountSession, ChatRecordRef, Int, () -> Unit, (String) -> Unit, (String) -> Unit, (String) -> Unit, Composer, Int) -> Unit)(
                application, session, content as ChatRecordRef, index, onBack, onSelect, onAction, onExtra, p1, updateChangedFlags(1),
            )
            else -> (::ImageListViewerScreen as (ImApplication, AccountSession, List<ViewerImage>, Int, () -> Unit, (String) -> Unit, (String) -> Unit, (String) -> Unit, Composer, Int) -> Unit)(
                application, session, content as List<ViewerImage>, index, onBack, onSelect, onAction, onExtra, p1, updateChangedFlags(1),
            )
        }
    }
}
