/*
 * The runtime permissions the media picker needs on each API level, and how much of the gallery
 * they open: full, the user's selection only (API 34+), or nothing.
 */
package im.app.media

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object MediaPermissions {
    /*
     * Three constants whose ordinals are FULL 0, PARTIAL 1 and DENIED 2.
     */
    enum class Access {
        FULL,
        PARTIAL,
        DENIED,
    }

    /** Set once the picker asked for videos in this process, so it asks only once. */
    @Volatile
    @JvmStatic
    var videoAsked = false

    /** The permissions that open the gallery (with videos when [withVideos]) on this API level. */
    fun request(withVideos: Boolean): Array<String> {
        val sdk = Build.VERSION.SDK_INT
        return when {
            sdk >= 34 -> if (withVideos) {
                arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
            } else {
                arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
            }
            sdk >= 33 -> if (withVideos) {
                arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
            } else {
                arrayOf("android.permission.READ_MEDIA_IMAGES")
            }
            else -> arrayOf("android.permission.READ_EXTERNAL_STORAGE")
        }
    }

    /** How much of the gallery the granted permissions open. */
    fun access(context: Context): Access {
        val sdk = Build.VERSION.SDK_INT
        return when {
            sdk >= 33 && granted(context, "android.permission.READ_MEDIA_IMAGES") -> Access.FULL
            sdk >= 34 && granted(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") -> Access.PARTIAL
            sdk < 33 && granted(context, "android.permission.READ_EXTERNAL_STORAGE") -> Access.FULL
            else -> Access.DENIED
        }
    }

    /** Whether videos may still be asked for: API 33+, not granted, not asked before. */
    fun shouldAskVideo(context: Context): Boolean =
        !videoAsked && Build.VERSION.SDK_INT >= 33 && !granted(context, "android.permission.READ_MEDIA_VIDEO")

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
