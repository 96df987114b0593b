/*
 * Wraps a TextEditDialog call so Compose can run it again later: the constructor stores every
 * argument, and invoke replays them with the composer it is handed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.group

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

internal class TextEditDialogLambda(
    private val text: String,
    private val label: String,
    private val singleLine: Boolean,
    private val maxLength: Int,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String) -> Unit,
    private val enabled: Boolean,
    private val placeholder: String,
    private val onTextChange: (String) -> Unit,
    private val flags: Int,
    private val changed: Int,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, unused: Int) {
        // The Int passed to invoke is ignored. The stored flags get bit 1 set and go through
        // updateChangedFlags; every argument is passed, so changed (the default mask) is not.
        (@androidx.compose.runtime.Composable { TextEditDialog(text,
            label,
            singleLine,
            maxLength,
            onDismiss,
            onConfirm,
            enabled,
            placeholder,
            onTextChange) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(flags or 1))
    }
}
