// updateChangedFlags is published for generated code only.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.container

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Runs DownloadedDialog again when its scope recomposes.
 */
class WebFeaturesKtExternalSyntheticLambda10(
    val downloaded: Downloaded,
    val onDismiss: () -> Unit,
    val onConfirm: () -> Unit,
    changed: Int,
    val classId: Int,
) : (Composer, Int) -> Unit {
    /**
     * Each run calls DownloadedDialog with the captured downloaded, onDismiss and onConfirm values
     * and the composer it is handed, passing updateChangedFlags(1) as the change flags.
     */
    @Suppress("UNCHECKED_CAST")
    private val dialog = ::DownloadedDialog as (Downloaded, () -> Unit, () -> Unit, Composer, Int) -> Unit

    override fun invoke(composer: Composer, changed: Int) {
        // Every classId leads to the same call.
        when (classId) {
            0 -> dialog(downloaded, onDismiss, onConfirm, composer, updateChangedFlags(1))
            else -> dialog(downloaded, onDismiss, onConfirm, composer, updateChangedFlags(1))
        }
    }
}
