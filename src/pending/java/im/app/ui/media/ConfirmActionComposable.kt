/*
 * Stores the arguments shared by two confirmation screens, namely the file, the title and the
 * cancel and confirm callbacks. It replays whichever screen classId selects, passing the saved
 * changed flags with the lowest bit set.
 */
package im.app.ui.media

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import java.io.File

/** 重组时再次调用确认页：0 为 [ConfirmShot]，其余为 [ConfirmClip]。 */
class ConfirmActionComposable(
    private val file: File,
    private val title: String,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
    private val changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    
    override fun invoke(composer: ComposerImpl, force: Int) {
        // Both branches pass identical arguments, so classId alone decides between the shot and
        // the clip screen.
        when (classId) {
            0 -> ConfirmShot(
                file,
                title,
                onCancel,
                onConfirm,
                composer,
                AnchoredGroupPath.updateChangedFlags(changed or 0x1)
            )
            
            else -> ConfirmClip(
                file,
                title,
                onCancel,
                onConfirm,
                composer,
                AnchoredGroupPath.updateChangedFlags(changed or 0x1)
            )
        }
        
    }
}
