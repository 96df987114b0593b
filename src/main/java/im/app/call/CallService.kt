/*
 * Keeps a call in the foreground with a notification built from the intent's text, video, meeting
 * and since extras. Each onStartCommand works out the foreground service types and calls
 * startForeground. The foreground flag records whether any call has succeeded, so a later failure
 * while already in the foreground only logs. It returns START_NOT_STICKY, so the system does not
 * recreate the service with a null intent after killing it.
 */
package im.app.call

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.content.Context
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import im.core.model.ImLog

/**
 * 通话前台服务（host，无业务逻辑）。
 *
 * 以 `microphone` 类型进入前台（视频通话且已授予相机权限时再加 `camera`）。
 * startForeground 失败不闪退：记日志，若此前从未进入前台则 `stopSelf()`。
 */
class CallService : Service() {

    /** 是否已成功 startForeground。 */
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "通话中"
        // A missing intent or extra yields false. Comparing with true turns the nullable result
        // into a plain Boolean.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val meeting = intent?.getBooleanExtra(EXTRA_MEETING, false) == true
        val since = intent?.getLongExtra(EXTRA_SINCE, 0L) ?: 0L
        // Below API level R no type flags are passed, so the value is 0.
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // 视频通话且相机权限已授予时才带 camera 类型
            if (video &&
                ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            t
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                ongoing(this, since, meeting, text),
                types,
            )
            foreground = true
        } catch (t: Throwable) {
            ImLog.w("CallService", "startForeground failed (running=$foreground)", t)
            // If an earlier start succeeded, the service keeps running with its existing
            // notification.
            if (!foreground) stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 62002

        /** 启动（或更新）前台服务及其通知。 */
        fun start(context: Context, text: String, video: Boolean, meeting: Boolean, since: Long) {
            val intent = Intent(context, CallService::class.java)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_VIDEO, video)
                .putExtra(EXTRA_MEETING, meeting)
                .putExtra(EXTRA_SINCE, since)
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { ImLog.w("CallService", "start failed", it) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }

        private const val EXTRA_TEXT = "text"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_MEETING = "meeting"
        private const val EXTRA_SINCE = "since"
    }
}
