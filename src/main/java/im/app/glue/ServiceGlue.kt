/*
 * App glue: the vivo push registration callback, which hands the id to VendorPush, and the
 * notifications and intents of the location-share and drive-transfer services.
 */
package im.app.glue

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.jk.im.R
import com.vivo.push.listener.IPushQueryActionListener
import im.app.MainActivity
import im.app.locshare.LocationShareService
import im.app.push.VendorPush
import im.core.model.ImLog
import im.core.presentation.LocationSharePacer
import java.util.Locale

/**
 * The vivo push registration-id callback; the companion builds the service notifications.
 */
class ServiceGlue(val classId: Int) : IPushQueryActionListener {

    override fun onSuccess(result: String?) {
        // A null or whitespace-only registration id is dropped without a log; only a non-blank id
        // is forwarded to VendorPush.onToken.
        val regId = result?.takeIf { !it.isBlank() } ?: return
        VendorPush.onToken("vivo", regId)
    }

    override fun onFail(errorCode: Int?) {
        // A failure is only logged at warning level; nothing is retried here, and a null errorCode
        // prints as "null".
        ImLog.sink.log('W', "VendorPush", "vivo getRegId failed: $errorCode", null)
    }

    companion object {

        /** The tap target for the ongoing-transfer notification; opens the transfer list. */
        @JvmStatic
        fun open(context: Context): PendingIntent {
            // SINGLE_TOP makes an already-visible MainActivity receive the extra as a new intent
            // instead of being stacked again; NEW_TASK lets the intent start from a non-activity
            // context.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("im.drive.open_transfers", true)
            }
            // The request code is fixed, so every call yields the same PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras; FLAG_IMMUTABLE stops the receiver from
            // altering the intent.
            return PendingIntent.getActivity(
                context,
                332,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }


        @JvmStatic
        fun notification(service: LocationShareService, cid: Long): Notification {
            // The channel is created on every call; recreating an existing channel id does not
            // change the importance, sound or vibration it already has on the device.
            val manager = service.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                val channel = NotificationChannel(
                    "location_share",
                    "位置共享",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "共享实时位置期间的常驻通知"
                    setSound(null, null)
                    enableVibration(false)
                }
                manager.createNotificationChannel(channel)
            }
            // The conversation id travels as an extra; CLEAR_TOP with SINGLE_TOP brings back the
            // existing MainActivity instead of stacking a new one.
            val intent = Intent(service, MainActivity::class.java).apply {
                putExtra("im.locshare.open_map", cid)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code is fixed and FLAG_UPDATE_CURRENT replaces extras, so tapping always
            // opens the cid from the most recent call.
            val contentIntent = PendingIntent.getActivity(
                service,
                170,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Ongoing, low priority and without a timestamp; the builder's channel id must equal
            // the id created above or the notification has no channel to post to.
            return NotificationCompat.Builder(service, "location_share")
                .setSmallIcon(R.drawable.ic_location_on)
                .setContentTitle("西克兔")
                .setContentText("正在共享你的位置")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build()
        }

        @JvmStatic
        fun progressNotification(context: Context, direction: Int, files: Int, progress: Int): Notification {
            // ensureChannel runs before every progress update, so the channel exists even on the
            // first notification.
            ensureChannel(context)
            // With direction 1, files 3 and progress 40 the text reads upload, 3 files, 40%; any
            // direction other than 1 reads as download, and 0 files shows the preparing text.
            val text = if (files == 0) {
                "正在准备…"
            } else {
                val action = if (direction == 1) "上传" else "下载"
                "正在$action $files 个文件 · $progress%"
            }
            return NotificationCompat.Builder(context, "drive_transfer")
                .setSmallIcon(R.drawable.ic_swap_vert)
                .setContentTitle("云盘")
                .setContentText(text)
                .setProgress(100, progress, files == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(context))
                .build()
        }

        @JvmStatic
        fun toFix(location: AMapLocation): LocationSharePacer.Fix {
            // A negative accuracy is clamped to 0.0; a bearing outside the open range 0 to 360
            // becomes -1.0, so a bearing of exactly 0 is treated as unknown.
            val accuracy = location.accuracy.toDouble().let { if (it < 0.0) 0.0 else it }
            val bearing = location.bearing.toDouble().takeIf { it > 0.0 && it < 360.0 } ?: -1.0
            return LocationSharePacer.Fix(location.latitude, location.longitude, accuracy, bearing)
        }


        /** Silent, low-importance channel. */
        @JvmStatic
        fun ensureChannel(context: Context) {
            // Returns silently when no NotificationManager is available, so progressNotification
            // still builds a notification.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                "drive_transfer",
                "云盘传输",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "云盘上传、下载的进度"
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(channel)
        }


        @JvmStatic
        fun start(context: Context, cid: Long) {
            // Either fine or coarse location permission is enough; a result of 0 is
            // PERMISSION_GRANTED, and with neither granted the service is silently not started.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
            ) {
                val intent = Intent(context, LocationShareService::class.java).putExtra("cid", cid)
                // Any exception from startService is logged and swallowed, so callers never see a
                // failed start.
                runCatching { context.startService(intent) }.exceptionOrNull()?.let {
                    ImLog.sink.log('W', "LocationShareService", "start failed", it)
                }
            }
        }
    }
}
