/*
 * Stores the arguments shared by two confirmation screens, namely the file, the title and the
 * cancel and confirm callbacks. It replays whichever screen classId selects, passing the saved
 * changed flags with the lowest bit set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import java.io.File

/** 重组时再次调用确认页：0 为 [ConfirmShot]，其余为 [ConfirmClip]。 */
class ConfirmActionComposable(
    private val file: File,
    private val title: String,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
    private val changed: Int,
    private val classId: Int,
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, force: Int) {
        // Both branches pass identical arguments, so classId alone decides between the shot and
        // the clip screen.
        when (classId) {
            0 -> (::ConfirmShot as (File, String, () -> Unit, () -> Unit, Composer, Int) -> Unit)(file, title, onCancel, onConfirm, composer, updateChangedFlags(changed or 0x1))
            
            else -> (::ConfirmClip as (File, String, () -> Unit, () -> Unit, Composer, Int) -> Unit)(file, title, onCancel, onConfirm, composer, updateChangedFlags(changed or 0x1))
        }
        
    }
}
