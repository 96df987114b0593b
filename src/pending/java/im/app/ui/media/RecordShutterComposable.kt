/*
 * Keeps one RecordShutter call's state and three callbacks so the composer can replay it.
 */
package im.app.ui.media

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** 重组时用保存下来的参数再次调用 [RecordShutter]；最后一个参数不使用。 */
class RecordShutterComposable(
    private val recording: Boolean,
    private val progress: Float,
    private val enabled: Boolean,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onCancel: () -> Unit,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    
    override fun invoke(composer: ComposerImpl, force: Int) {
        // The flags passed on come from a fixed constant run through updateChangedFlags.
        RecordShutter(
            recording,
            progress,
            enabled,
            onStart,
            onStop,
            onCancel,
            composer,
            AnchoredGroupPath.updateChangedFlags(0x30001)
        )
        
    }
}
