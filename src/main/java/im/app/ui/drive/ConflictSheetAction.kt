/*
 * A zero-argument callable for one conflict-sheet row that closes the sheet with a conflictChoice
 * result for its fixed resolution.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.ui.components.ImBottomSheetScope
import im.core.presentation.DriveUi

/** Conflict-sheet row tap: closes [sheet], then answers [ask] with the chosen conflict and the apply-to-all flag in [state]. */
internal class ConflictSheetAction(
    private val sheet: ImBottomSheetScope,
    private val ask: DriveUploader.Ask,
    private val state: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {
    /**
     * classId picks the resolution: 0 is RENAME, 1 is VERSION (overwrite), and any other value is SKIP.
     */
    override fun invoke() = when (classId) {
        0 -> sheet.close { ask.answer.complete(DriveUi.Conflict.RENAME to (state.value == true)) }
        1 -> sheet.close { ask.answer.complete(DriveUi.Conflict.VERSION to (state.value == true)) }
        else -> sheet.close { ask.answer.complete(DriveUi.Conflict.SKIP to (state.value == true)) }
    }
}
