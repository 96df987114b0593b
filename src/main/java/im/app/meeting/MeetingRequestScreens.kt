/*
 * The join-request pages of MeetingRequestActivity. MeetingRequestScreen polls the meeting while
 * the request waits and shows its outcome: admitted joins the meeting (with the microphone and
 * camera the page's permissions allow), denied, timed out, ended, gone and joined-elsewhere each
 * show their text. MeetingRequestLiveScreen is for a meeting this device is already in.
 */
package im.app.meeting

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.Spinner
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.MeetingRequestOutcome
import im.core.protocol.ServerMeeting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** The runtime permissions the request pages check before entering. */
class PermGate(private val activity: Activity) {
    /**
     * Checks against the activity at call time, so it returns true only for a permission already
     * granted; one that was denied or never asked gives false.
     */
    fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks for all given permissions in one system dialog with request code 1 and does not wait
     * for the answer, so callers call granted() again later instead of reacting to a result.
     */
    fun request(vararg permissions: String) {
        ActivityCompat.requestPermissions(activity, permissions, 1)
    }
}

/** 入会申请：等待主持人处理。 */
@Composable
fun MeetingRequestScreen(
    mgr: MeetingManager,
    requestId: Long,
    perms: PermGate,
    onBack: () -> Unit,
    onConversation: (Long) -> Unit,
) {
    val request by mgr.request.collectAsStateWithLifecycle()
    val req = request
    val colors = LocalImColors.current
    // Keyed on meeting id and attempt, so a new request or retry restarts polling while outcome
    // changes alone do not; the microphone is requested once at the start if it is missing.
    LaunchedEffect(req?.meetingId, req?.attempt) {
        if (req == null) return@LaunchedEffect
        if (!perms.granted(Manifest.permission.RECORD_AUDIO)) perms.request(Manifest.permission.RECORD_AUDIO)
        // Reads mgr.request.value on each pass instead of the captured req, so the loop ends as
        // soon as a poll moves the outcome off WAITING or the request becomes null.
        while (mgr.request.value?.outcome == MeetingRequestOutcome.WAITING) {
            try {
                // A failed poll is only logged; the loop waits and tries again with the same
                // meeting id.
                mgr.onRequestPolled(mgr.api.get(req.meetingId) as ServerMeeting)
            } catch (e: CancellationException) {
                // Rethrown so that leaving the composition or a key change ends the loop instead
                // of being logged as a failed poll.
                throw e
            } catch (e: Exception) {
                ImLog.w("MeetingRequest", "poll meeting failed", e)
            }
            // The first poll runs at once, then one every 3 seconds while the request waits.
            delay(3_000L)
        }
    }
    LaunchedEffect(req?.outcome) {
        if (req?.outcome == MeetingRequestOutcome.ADMITTED) {
            // Permissions are read when admission arrives: with audio granted and camera not, the
            // meeting is joined with the microphone on and the camera off.
            val mic = perms.granted(Manifest.permission.RECORD_AUDIO)
            val camera = perms.granted(Manifest.permission.CAMERA)
            try {
                mgr.joinById(req.meetingId, mic, camera, false)
                // The page closes only after joinById returns; if it throws, the page stays and a
                // toast shows the text for the ApiException code, or for a null code on any other
                // error.
                onBack()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toasts.show(CardUi.text((e as? im.core.model.ApiException)?.code))
            }
        }
    }
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // The back arrow also abandons the request, the same as the cancel button, so leaving
        // never keeps the request waiting.
        SecondaryAppBar("申请入会", onBack = { mgr.abandonRequest(); onBack() })
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Text(req?.title.orEmpty(), color = colors.text, style = ImType.title, textAlign = TextAlign.Center)
            // The meeting number line is shown only when the number is non-empty.
            if (!req?.meetingNo.isNullOrEmpty()) Text("会议号：${CardUi.format(req?.meetingNo.orEmpty())}", color = colors.text2, style = ImType.body)
            Spacer(Modifier.height(24.dp))
            when (req?.outcome) {
                // A null outcome, before any request exists, shows the same waiting state as
                // WAITING.
                null, MeetingRequestOutcome.WAITING -> {
                    Spinner()
                    Spacer(Modifier.height(12.dp))
                    Text("已申请入会，等待主持人同意…", color = colors.text2, style = ImType.body)
                    Spacer(Modifier.height(24.dp))
                    SecondaryButton("取消申请", { mgr.abandonRequest(); onBack() })
                }
                MeetingRequestOutcome.ADMITTED -> Text("主持人已同意，正在进入会议…", color = colors.text2, style = ImType.body)
                else -> {
                    // Each finished outcome gets its own text; any outcome not listed here falls
                    // back to the generic cannot-join message.
                    Text(
                        when (req.outcome) {
                            MeetingRequestOutcome.DENIED -> "主持人拒绝了你的入会申请"
                            MeetingRequestOutcome.TIMEOUT -> "申请已超时，主持人未处理"
                            MeetingRequestOutcome.ENDED -> "会议已结束"
                            MeetingRequestOutcome.ELSEWHERE -> "你已在其他设备加入会议"
                            else -> "无法加入这场会议"
                        },
                        color = colors.text2, style = ImType.body, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(24.dp))
                    PrimaryButton("知道了", onBack)
                }
            }
        }
    }
}

/** 已在这场会议中：回到会议、离开或结束。 */
@Composable
fun MeetingRequestLiveScreen(perms: PermGate, mgr: MeetingManager, onHangUp: () -> Unit, onEndForAll: () -> Unit) {
    val context = LocalContext.current
    val state by mgr.state.collectAsStateWithLifecycle()
    val colors = LocalImColors.current
    Column(
        Modifier.fillMaxSize().background(colors.surface).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        Text(state?.meeting?.title.orEmpty(), color = colors.text, style = ImType.title)
        Spacer(Modifier.height(8.dp))
        Text("会议进行中", color = colors.text2, style = ImType.body)
        Spacer(Modifier.height(24.dp))
        // Opens the meeting page and finishes this activity, so back from the meeting does not
        // return to this page.
        PrimaryButton("回到会议", { MeetingActivity.open(context); (context as? Activity)?.finish() })
        Spacer(Modifier.height(12.dp))
        SecondaryButton("离开会议", onHangUp)
        // The end-for-all button appears only for the host; a null state hides it.
        if (state?.isHost == true) {
            Spacer(Modifier.height(12.dp))
            SecondaryButton("结束会议", onEndForAll)
        }
    }
}
