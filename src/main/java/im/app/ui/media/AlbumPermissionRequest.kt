/*
 * Launches the runtime permission request for the media album, through albumPageAsk, with the
 * asking state and the activity-result launcher. When access is DENIED, it builds a permission set
 * for the device's API level and adds video only if withVideos is set. When access is not denied,
 * it asks again with the video set, but only if videos are wanted and MediaPermissions.shouldAskVideo
 * agrees. Otherwise nothing is requested.
 */
package im.app.ui.media

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import im.app.media.MediaPermissions
import im.app.media.MediaPermissions.Access
import kotlinx.coroutines.CoroutineScope

internal class AlbumPermissionRequest(
    private val withVideos: Boolean,
    private val context: Context,
    private val accessDelegate: MutableState<Access>,
    private val askingDelegate: MutableState<Boolean>,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (accessDelegate.value == Access.DENIED) {
            val i = Build.VERSION.SDK_INT
            val permissions = when {
                // API 34 and up adds READ_MEDIA_VISUAL_USER_SELECTED so partial photo access can
                // be granted. API 33 uses the split media permissions. Older versions use
                // READ_EXTERNAL_STORAGE, which covers both images and videos. For example, API 33
                // without videos asks only for READ_MEDIA_IMAGES.
                i >= 34 -> {
                    if (withVideos) {
                        arrayOf(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                        )
                    } else {
                        arrayOf(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                        )
                    }
                }

                i >= 33 -> {
                    if (withVideos) {
                        arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                    } else {
                        arrayOf("android.permission.READ_MEDIA_IMAGES")
                    }
                }

                else -> arrayOf("android.permission.READ_EXTERNAL_STORAGE")
            }
            albumPageAsk(askingDelegate, permission, permissions)
        } else if (withVideos && MediaPermissions.shouldAskVideo(context)) {
            // Access is granted for images only: ask once more to include videos
            MediaPermissions.videoAsked = true
            val i = Build.VERSION.SDK_INT
            // Video is always included here, since this branch is reached only when withVideos is
            // true.
            val permissions = when {
                i >= 34 -> {
                    arrayOf(
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO",
                        "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
                    )
                }

                i >= 33 -> {
                    arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                }

                else -> {
                    arrayOf("android.permission.READ_EXTERNAL_STORAGE")
                }
            }
            albumPageAsk(askingDelegate, permission, permissions)
        }
    }
}
