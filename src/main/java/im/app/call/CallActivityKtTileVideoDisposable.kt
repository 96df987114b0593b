/*
 * Runs when a video tile's effect leaves composition, freeing that user's view slot in CallManager
 * and reapplying video.
 */
package im.app.call

import androidx.compose.runtime.DisposableEffectResult
import com.tencent.rtmp.ui.TXCloudVideoView

class CallActivityKtTileVideoDisposable(
    private val calls: CallManager,
    private val userId: Long,
    private val view: TXCloudVideoView,
) : DisposableEffectResult {
    override fun dispose() {
        val manager = calls
        val tileViews = manager.tileViews
        // Release the slot only if this view still owns it for the user.
        if (tileViews[userId] !== view) {
            return
        }
        tileViews.remove(userId)
        manager.applyVideo()
    }
}
