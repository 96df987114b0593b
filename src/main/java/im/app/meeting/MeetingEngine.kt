/*
 * Holds the TRTCCloud handle, preview and screen-share flags and the maps of remote video views;
 * exit() stops capture and rendering, leaves the room and resets all of them.
 */
package im.app.meeting

import android.content.Context
import android.media.projection.MediaProjection
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import im.core.model.ImLog

private const val TAG = "MeetingEngine"

/**
 * TRTC 引擎：持有 TRTCCloud 实例与本地/远端视图，退出房间时负责清理。
 */
class MeetingEngine(
    val context: Context,
    val events: MeetingEngineEvents,
) {
    /** 视频流类型；trtc 为 TRTCCloudDef 中对应的流类型常量值。 */
    enum class Stream(val trtc: Int) { BIG(0), SMALL(1), SUB(2) }

    /** What the meeting hears from the room and from screen capture, keyed by RTC user id. */
    interface Listener {
        fun stream(userId: String, main: Boolean, on: Boolean)
        fun talking(userId: String, on: Boolean)
        fun speaking(items: List<ImAudio>)
        fun joined(userId: String)
        fun left(userId: String)
        fun recovered()
        fun lost()
        fun projected(projection: MediaProjection?)
        fun shareStopped()
    }

    var cloud: TRTCCloud? = null
    var previewing = false
    var screening = false
    var localView: TXCloudVideoView? = null
    /**
     * Keyed by remote userId; each entry pairs the view showing that user's main video with the
     * stream type chosen for it.
     */
    val mains = HashMap<String, Pair<TXCloudVideoView, Stream>>()
    val subs = HashMap<String, TXCloudVideoView>()

    internal val listener = MeetingEngineListener(this)

    fun exit() {
        val c = cloud ?: return
        // Clearing cloud first makes exit idempotent, so a second call returns at the null check.
        cloud = null
        runCatching {
            if (screening) c.stopScreenCapture()
            c.stopLocalPreview()
            c.stopAllRemoteView()
            c.enableAudioVolumeEvaluation(false, TRTCCloudDef.TRTCAudioVolumeEvaluateParams())
            c.enableEncSmallVideoStream(false, TRTCCloudDef.TRTCVideoEncParam())
            c.muteLocalAudio(false)
            c.stopLocalAudio()
            c.exitRoom()
            c.removeListener(listener)
        }.onFailure { ImLog.sink.log('W', TAG, "exit room failed", it) }
        // Local state is reset even when a TRTC call above threw, because that failure is only
        // logged.
        previewing = false
        screening = false
        localView = null
        mains.clear()
        subs.clear()
    }
}

/** One audio level report: an RTC user id ("" or "0" for the local user) and its level. */
data class ImAudio(val userId: String, val level: Int)
