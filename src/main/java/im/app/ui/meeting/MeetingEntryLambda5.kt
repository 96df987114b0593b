/*
 * Factories that decide whether the camera starts on: the stored camera_on flag, default false,
 * must be true and CAMERA must be granted, so a revoked permission overrides the saved preference.
 * The same rule appears three times, once as a plain Boolean check and twice wrapped in a fresh
 * Compose MutableState.
 */
package im.app.ui.meeting

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import im.app.meeting.MeetingPrefs


/** 摄像头开着要偏好里开启且已授 CAMERA 权限 */
internal class CameraOnCheck(
    private val prefs: MeetingPrefs,
    private val context: Context
) : () -> Boolean {
    /**
     * && short-circuits, so the permission is checked only when the preference is on.
     */
    override operator fun invoke() = prefs.prefs.getBoolean("camera_on", false) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

/** 以同样的判断初始化摄像头开关状态 */
internal class CameraOnStateFactory(
    private val prefs: MeetingPrefs,
    private val context: Context
) : () -> MutableState<Boolean> {
    override operator fun invoke() = mutableStateOf(prefs.prefs.getBoolean("camera_on", false) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
}

/** 以同样的判断初始化另一处的摄像头开关状态 */
internal class SecondCameraOnStateFactory(
    private val prefs: MeetingPrefs,
    private val context: Context
) : () -> MutableState<Boolean> {
    override operator fun invoke() = mutableStateOf(prefs.prefs.getBoolean("camera_on", false) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
}
