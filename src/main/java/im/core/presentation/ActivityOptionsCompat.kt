/*
 * Wraps the Android 14 call that lets a PendingIntent sent with these options start an activity
 * from the background; callers must check the API level first.
 */
package im.core.presentation

import android.app.ActivityOptions
import android.os.Build
import androidx.annotation.RequiresApi

internal object ActivityOptionsCompat {
    /** 允许 PendingIntent 从后台启动 Activity。 */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun setBackgroundStartMode(options: ActivityOptions) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }
}
