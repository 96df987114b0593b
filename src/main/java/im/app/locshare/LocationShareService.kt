/*
 * Keeps a location share alive as a foreground service of type location. Each start command
 * re-enters the foreground with a notification built for the cid extra from the intent. The
 * service stops itself only when that call fails before it ever reached the foreground.
 */
package im.app.locshare

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat

import im.app.glue.ServiceGlue

import im.core.model.ImLog

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Förgrundstjänst (typ `location`) som håller en positionsdelning vid liv i bakgrunden.
 */
class LocationShareService : Service() {

    /** Sant när tjänsten faktiskt körs i förgrunden. */
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent and a missing extra both give 0.
        val cid = intent?.getLongExtra("cid", 0L) ?: 0L
        runCatching {
            ServiceCompat.startForeground(this, 170001,
                ServiceGlue.notification(this, cid),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
            foreground = true
        }.onFailure { ex ->
            ImLog.sink.log('W', "LocationShareService", "startForeground failed (running=$foreground)", ex)
            // Once the service is in the foreground, a later failed start leaves it running.
            if (!foreground) stopSelf()
        }
        // The system does not restart the service after its process is killed.
        return START_NOT_STICKY
    }

    /**
     * A single process-wide flow that starts at null.
     */
    companion object {
        @JvmField
        val pendingOpenMap = MutableStateFlow<Long?>(null)
    }
}
