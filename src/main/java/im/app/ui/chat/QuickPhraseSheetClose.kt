/*
 * Closes the sheet and hands it a WebFeatureCallback wrapping the confirm and cancel handlers,
 * tagged 1 when kind is 0 and 2 otherwise.
 */
package im.app.ui.chat

import im.app.ui.components.SheetScope
import im.app.ui.container.WebFeatureCallback

class QuickPhraseSheetClose(private val sheet: SheetScope, private val onConfirm: () -> Unit, private val onCancel: () -> Unit, private val kind: Int) : Function0<Unit> {
    override fun invoke() { when (kind) { 0 -> sheet.close(WebFeatureCallback(onConfirm, onCancel, 1)); else -> sheet.close(WebFeatureCallback(onConfirm, onCancel, 2)) } }
}
