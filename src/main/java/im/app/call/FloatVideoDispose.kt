/*
 * Registers a dispose callback that clears the floating local and remote video targets on the
 * CallManager and then calls applyVideo.
 */
package im.app.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.tencent.rtmp.ui.TXCloudVideoView

internal fun DisposableEffectScope.unbindFloatVideo(
    calls: CallManager,
    remote: TXCloudVideoView,
): DisposableEffectResult = onDispose {
    // Only unbind when the manager still renders into this view
    if (calls.floatRemote == remote) {
        calls.floatLocal = null
        calls.floatRemote = null
        calls.applyVideo()
    }
}
