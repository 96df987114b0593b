/*
 * Completes the pending conflict question with a pair of the chosen resolution and the current
 * apply-to-all checkbox value, which the uploader then reads. Variants 0 and 1 both answer SKIP.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.core.presentation.DriveUi
import kotlin.Pair

/** Answers an upload conflict question with the chosen resolution and the sheet's checkbox state. */
class DriveCommonKtExternalSyntheticLambda9(
    val ask: DriveUploader.Ask,
    val applyToAll: MutableState<Boolean>,
    val variant: Int,
) : () -> Unit {
    /**
     * `applyToAll.value` is read at tap time, so the answer reflects the checkbox state when the
     * button is pressed.
     */
    override fun invoke() {
        when (variant) {
            0 -> ask.answer.complete(Pair(DriveUi.Conflict.SKIP, applyToAll.value))
            1 -> ask.answer.complete(Pair(DriveUi.Conflict.SKIP, applyToAll.value))
            2 -> ask.answer.complete(Pair(DriveUi.Conflict.RENAME, applyToAll.value))
            else -> ask.answer.complete(Pair(DriveUi.Conflict.VERSION, applyToAll.value))
        }
    }
}
