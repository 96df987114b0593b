/*
 * Supplies the body of a box-scoped composable that shows FilePickPage and turns its result
 * callback into writes to two shared states. The callback is cached in the composition, so one
 * instance survives recompositions. On its first call it stores the result in pendingDelegate and
 * then sets closingDelegate.
 */
package im.app.ui.media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import im.core.presentation.FilePickItem

internal class FilePickerOverlay(
    private val loadChat: suspend () -> List<FilePickItem>,
    private val loadDownloads: suspend () -> List<FilePickItem>,
    private val max: Int,
    private val confirm: String,
    private val openSystem: Function0<Unit>,
    private val closingDelegate: MutableState<Boolean>,
    private val pendingDelegate: MutableState<FilePickResult?>,
) : Function3<BoxScope, Composer, Int, Unit> {


    public override fun invoke(boxScope: BoxScope, composer: Composer, int: Int) {
        // When the masked bits show that nothing changed and the composer is skipping, the whole
        // body is skipped and the earlier output is kept.
        if (int and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(-1633490746)
            var rememberedValue = composer.rememberedValue()
            // The callback is built only the first time this slot is composed; later passes reuse
            // the remembered instance, so FilePickPage always gets the same lambda.
            if (rememberedValue == Composer.Empty) {
                rememberedValue = object : Function1<FilePickResult?, Unit> {

                    // Only the first result is kept once closing has started.
                    public override fun invoke(filePickResult: FilePickResult?) {
                        if (!closingDelegate.value) {
                            pendingDelegate.value = filePickResult
                            closingDelegate.value = true
                        }
                    }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceGroup()
            // The mask passed on is the fixed constant 24576 and is not derived from int.
            @Suppress("UNCHECKED_CAST")
            (::FilePickPage as (suspend () -> List<FilePickItem>, suspend () -> List<FilePickItem>, Int, String, (FilePickResult?) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                loadChat, loadDownloads, max, confirm, rememberedValue as (FilePickResult?) -> Unit, openSystem, composer, 24576)
        }
    }
}
