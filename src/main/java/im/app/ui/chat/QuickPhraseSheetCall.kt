@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Builds the restart lambda that Compose stores for QuickPhraseSheet, so the sheet can be redrawn
 * later with the same repository and callbacks.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Composer

// Restarts QuickPhraseSheet during recomposition with the captured arguments.
internal class QuickPhraseSheetCall(private val repo: QuickPhraseRepo, private val onAdd: () -> Unit, private val onPick: (String) -> Unit, private val onEdit: (String) -> Unit, private val onClose: () -> Unit, private val onDelete: () -> Unit, private val changed: Int, private val defaults: Int) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Sets the lowest bit of the captured changed mask and passes it through updateChangedFlags;
     * every argument is passed, so the defaults mask is not needed.
     */
    override fun invoke(composer: ComposerImpl, flags: Int) { (@androidx.compose.runtime.Composable { QuickPhraseSheet(repo, onAdd, onPick, onEdit, onClose, onDelete) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1)) }
}
