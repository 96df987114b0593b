/*
 * Foreground service (type mediaProjection) that holds the screen capture of a meeting share. It
 * turns the consent result ("code", "data") into a MediaProjection and hands it to the current
 * listener through projected; a failure hands null. When the system ends the projection, the
 * listener hears shareStopped. MeetingManager sets and clears the listener.
 */
package im.app.meeting

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.jk.im.R
import im.core.model.ImLog

class ScreenShareService : Service() {
    private var projection: MediaProjection? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val code = intent?.getIntExtra("code", 0) ?: 0
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        val started = runCatching {
            val notification = NotificationCompat.Builder(this, "call_ongoing")
                .setSmallIcon(R.drawable.ic_groups)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在共享屏幕")
                .setOngoing(true)
                .build()
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
            val manager = getSystemService(MediaProjectionManager::class.java)
            manager?.getMediaProjection(code, data ?: return@runCatching null)
        }.onFailure { ImLog.w("ScreenShareService", "start projection failed", it) }.getOrNull()
        if (started == null) {
            projected(null)
            stopSelf()
            return START_NOT_STICKY
        }
        projection = started
        started.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                listener?.shareStopped()
            }
        }, Handler(Looper.getMainLooper()))
        projected(started)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        projection = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 13957237

        /** Who hears about the share; set by MeetingManager while a share starts or runs. */
        @Volatile
        var listener: MeetingEngine.Listener? = null

        /** Hands the projection (null when capture did not start) to [listener] on the main thread. */
        fun projected(projection: MediaProjection?) {
            Handler(Looper.getMainLooper()).post { listener?.projected(projection) }
        }
    }
}
