/*
 * Sheet action whose classId chooses how the sheet exits: 1 and 2 call dismiss with the action,
 * and every other value calls close.
 */
package im.app.ui.container

import im.app.ui.components.ImBottomSheetScope

class PickerSheetAction(
    private val sheet: ImBottomSheetScope,
    private val action: () -> Unit,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            1,2,-> sheet.dismiss(action)
            else -> sheet.close(action)
        }
    }
}
