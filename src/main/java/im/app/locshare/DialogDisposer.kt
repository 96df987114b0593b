/*
 * Disposal result that dismisses the dialog and then releases the ComposeView's composition.
 */
package im.app.locshare

import androidx.activity.ComponentDialog
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.ComposeView

/** Dialog 析构句柄：dispose 时关闭窗口并释放其 Compose 合成。 */
internal class DialogDisposer(
    private val dialog: ComponentDialog,
    private val view: ComposeView,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        dialog.dismiss()
        view.disposeComposition()
    }
}
