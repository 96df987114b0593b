/*
 * Joins a meeting by number with the current mic choice, and with the camera only if the toggle is
 * on and CAMERA is granted. A failing join propagates and skips onJoined.
 */
package im.app.ui.meeting

import androidx.core.content.ContextCompat
import android.content.Context
import androidx.compose.runtime.MutableState
import im.app.AccountSession

class MeetingJoinAction(
    private val account: AccountSession,
    private val no: String,
    private val onJoined: () -> Unit,
    private val micOn: MutableState<Boolean>,
    private val cameraOn: MutableState<Boolean>,
    private val context: Context,
) {
    suspend fun run(isRestrict: Boolean) {
        val mic = micOn.value
        val camera = cameraOn.value &&
            ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == 0
        account.meetings.joinByNumber(no, mic, camera, isRestrict)
        onJoined()
    }
}
