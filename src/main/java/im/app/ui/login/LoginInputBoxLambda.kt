/*
 * Restart lambda that re-runs FileHash.InputBox with every argument it captured, so a
 * recomposition reproduces the same input box.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

class LoginInputBoxLambda(
    val value: String,
    val onValueChange: (String) -> Unit,
    val flags: KeyboardType,
    val visualTransformation: VisualTransformation,
    val option: Int?,
    val onAction: () -> Unit,
    val enabled: Boolean,
    val label: String,
    val mask: ImeAction,
    val onTrailing: () -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed value is unused; the captured changedFlags get their lowest bit set
        // before conversion, then go to InputBox with defaults unchanged.
        val updateChangedFlags = updateChangedFlags(changedFlags or 1)
        (@androidx.compose.runtime.Composable { InputBox(value, onValueChange, flags, visualTransformation, option, onAction, enabled, label, mask, onTrailing, modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
    }
}
