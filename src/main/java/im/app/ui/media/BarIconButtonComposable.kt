/*
 * Holds the arguments of one BarIconButton call so the composer can replay it with the composer it
 * is handed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import androidx.compose.ui.unit.Dp

/** 重组时用保存下来的参数再次调用 [BarIconButton]。 */
class BarIconButtonComposable(
    private val icon: Int,
    private val label: String,
    private val enabled: Boolean,
    private val size: Dp,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, force: Int) {
        // The lowest bit is ORed into the saved changed flags before they are updated; defaults is
        // passed on unchanged.
        (@androidx.compose.runtime.Composable { BarIconButton(icon, label, enabled, size, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
        
    }
}
