/*
 * A zero-argument callable for one conflict-sheet row that closes the sheet with a conflictChoice
 * result for its fixed resolution.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.ui.components.ImBottomSheetScope

/** Conflict-sheet row tap: forwards to [sheet.close] with the chosen [DriveUploader.Resolution]. */
internal class ConflictSheetAction(
    private val sheet: ImBottomSheetScope,
    private val ask: DriveUploader.Ask,
    private val state: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {
    /**
     * classId picks the resolution: 0 is Rename, 1 is Overwrite, and any other value is Cancel.
     */
    override fun invoke() = when (classId) {
        0 -> sheet.close(conflictChoice(ask, state, DriveUploader.Resolution.Rename))
        1 -> sheet.close(conflictChoice(ask, state, DriveUploader.Resolution.Overwrite))
        else -> sheet.close(conflictChoice(ask, state, DriveUploader.Resolution.Cancel))
    }
}
