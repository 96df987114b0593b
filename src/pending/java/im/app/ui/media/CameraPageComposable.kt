/*
 * Holds a CameraPage call's ten arguments so the composer can replay the page: two output files
 * with their success and failure callbacks, plus cancel, audio and video options.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import android.net.Uri
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import java.io.File

/**
 * 重组时用保存下来的参数再次调用 [CameraPage]；最后一个构造参数不使用。
 */
class CameraPageComposable(
    private val title: String,
    private val outputFile: File,
    private val onCaptured: (Uri) -> Unit,
    private val onError: (String?) -> Unit,
    private val onCancel: () -> Unit,
    private val recordAudio: Boolean,
    private val clipFile: File,
    private val onClipped: (Uri) -> Unit,
    private val onClipFailed: (String?) -> Unit,
    private val isVideo: Boolean,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    
    override fun invoke(composer: ComposerImpl, force: Int) {
        // The flags handed on come from the fixed value 0xC00181 run through updateChangedFlags.
        CameraPage(
            title,
            outputFile,
            onCaptured,
            onError,
            onCancel,
            recordAudio,
            clipFile,
            onClipped,
            onClipFailed,
            isVideo,
            composer,
            updateChangedFlags(0xC00181)
        )
        
    }
}
