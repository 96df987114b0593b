/*
 * Keeps one RecordShutter call's state and three callbacks so the composer can replay it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags


/** 重组时用保存下来的参数再次调用 [RecordShutter]；最后一个参数不使用。 */
class RecordShutterComposable(
    private val recording: Boolean,
    private val progress: Float,
    private val enabled: Boolean,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onCancel: () -> Unit,
    changed: Int,
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, force: Int) {
        // The flags passed on come from a fixed constant run through updateChangedFlags.
        (::RecordShutter as (Boolean, Float, Boolean, () -> Unit, () -> Unit, () -> Unit, Composer, Int) -> Unit)(recording, progress, enabled, onStart, onStop, onCancel, composer, updateChangedFlags(0x30001))
        
    }
}
