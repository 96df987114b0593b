/*
 * Runs as a data-sync foreground service while drive transfers are in progress, then posts a
 * summary and stops. Each start command enters the foreground with a progress notification. The
 * first successful start launches one collector on a main-thread scope. That collector follows the
 * signed-in session's transfer list, refreshes the progress notification, and calls finish once no
 * transfer is active. onDestroy cancels the scope, which ends the collector.
 */
package im.app.drive

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import im.app.glue.ServiceGlue
import com.jk.im.R

import im.app.AppGraph
import im.app.ImApplication
import im.core.model.DriveTransfer
import im.core.model.ImLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Förgrundstjänst som håller processen vid liv medan molnöverföringar pågår
 * och visar en sammanfattning när de är klara.
 */
class DriveTransferService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Owned by this instance. It is created together with the first collector and cancelled in
     * onDestroy.
     */
    private var scope: CoroutineScope? = null
    private var watch: Job? = null

    /** Sant när tjänsten faktiskt körs i förgrunden. */
    private var foreground = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground service types exist from Android Q on, so older releases pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        runCatching {
            ServiceCompat.startForeground(this, 332001,
                ServiceGlue.progressNotification(this, 1, 0, 0), type)
            foreground = true
        }.onFailure { ex ->
            ImLog.sink.log('W', "DriveTransferService", "startForeground failed", ex)
            // If an earlier start already reached the foreground, a failed start keeps the service
            // running; otherwise the service stops at once.
            if (!foreground) stopSelf()
        }.onSuccess {
            // Repeated start commands reuse the existing collector instead of launching a second
            // one.
            if (watch == null) {
                val runScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                scope = runScope
                val graph = (application as ImApplication).graph
                // transformLatest drops the previous session's list whenever auth changes and
                // emits nothing while signed out, and sample passes on at most one list per 500
                // ms.
                watch = runScope.launch {
                    graph.auth
                        .transformLatest { state -> val session = (state as? AppGraph.AuthState.LoggedIn)?.account; if (session != null) emitAll(session.drive.transfers.tasks) }
                        .sample(500)
                        .collect { transfers ->
                            val active = transfers.count { it.state < 3 }
                            // Transfers with a state below 3 count as active. For example, states
                            // 1, 1 and 4 give active 2, so the update passes 2 and 1.
                            if (active == 0) {
                                finish(transfers)
                            } else {
                                // This uses the same id as the foreground notification, so it
                                // replaces that notification in place.
                                getSystemService(NotificationManager::class.java)?.notify(
                                    332001,
                                    ServiceGlue.progressNotification(this@DriveTransferService, active, transfers.size - active, 0)
                                )
                            }
                        }
                }
            }
        }
        return START_NOT_STICKY
    }

    /** Lämnar förgrunden och visar hur många överföringar som misslyckades. */
    private fun finish(transfers: List<DriveTransfer>) {
        // Only state 4 counts as failed.
        val failed = transfers.count { it.state == 4 }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
        // An empty list posts no summary and only leaves the foreground and stops.
        if (transfers.isNotEmpty()) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null) {
                ServiceGlue.ensureChannel(this)
                val notification = NotificationCompat.Builder(this, "drive_transfer")
                    .setSmallIcon(R.drawable.ic_swap_vert)
                    .setContentTitle("\u4e91\u76d8")
                    .setContentText(
                        if (failed > 0) "$failed \u4e2a\u6587\u4ef6\u4f20\u8f93\u5931\u8d25"
                        else "\u4f20\u8f93\u5b8c\u6210"
                    )
                    .setAutoCancel(true)
                    .setContentIntent(ServiceGlue.open(this))
                    .build()
                // A separate id keeps the summary visible after the foreground notification has
                // been removed.
                manager.notify(332002, notification)
            }
        }
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collector, so no further updates or finish calls come from
        // it.
        scope?.cancel()
        scope = null
        watch = null
        super.onDestroy()
    }

    companion object {
        @JvmField
        val pendingOpen = MutableStateFlow(false)
    }
}
