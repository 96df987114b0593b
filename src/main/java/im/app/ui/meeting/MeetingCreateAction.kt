/*
 * Creates a meeting from the form state and then calls onStarted. All form values are read once at
 * the start of run. If create throws, the exception propagates and onStarted is not called.
 */
package im.app.ui.meeting

import androidx.core.content.ContextCompat
import android.content.Context
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.CardUi
import im.core.protocol.MeetingInviteResult

class MeetingCreateAction(
    private val account: AccountSession,
    private val clientId: String,
    private val defaultTitle: String,
    private val onStarted: () -> Unit,
    private val title: MutableState<String>,
    private val invitees: MutableState<List<Long>>,
    private val muteOnJoin: MutableState<Boolean>,
    private val micOn: MutableState<Boolean>,
    private val cameraOn: MutableState<Boolean>,
    private val context: Context,
) {
    suspend fun run(isRestrict: Boolean) {
        // A blank or whitespace-only title, such as "  ", becomes defaultTitle.
        val name = title.value.trim().ifEmpty { defaultTitle }
        val picked = invitees.value
        val mute = muteOnJoin.value
        val mic = micOn.value
        // The camera is requested only when the toggle is on and CAMERA is granted, since 0 is
        // PERMISSION_GRANTED.
        val camera = cameraOn.value &&
            ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == 0
        val results: List<MeetingInviteResult> =
            account.meetings.create(clientId, name, picked, mute, mic, camera, isRestrict)
        // The invite summary is only shown when at least one invite failed.
        CardUi.inviteSummary(results)?.let { if (results.any { r -> r.code != 0 }) Toasts.show(it) }
        onStarted()
    }
}
