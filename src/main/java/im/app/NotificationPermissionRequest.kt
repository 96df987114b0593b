/*
 * Asks for the notification permission at most once, tracked by a flag in shared preferences that
 * is set before the prompt launches.
 */
package im.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

suspend fun requestNotificationPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    val sp = context.getSharedPreferences("im", Context.MODE_PRIVATE)
    // Below API 33 there is no runtime grant to check, so it counts as granted and no prompt
    // appears.
    val granted = if (Build.VERSION.SDK_INT >= 33) {
        androidx.core.content.ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    } else true
    if (!granted && !sp.getBoolean("asked_notifications", false)) {
        sp.edit().putBoolean("asked_notifications", true).apply()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
