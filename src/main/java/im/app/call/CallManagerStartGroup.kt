/*
 * Starts a group call by passing the invited user ids to the server. Unlike the one-to-one start,
 * it merges the returned call into the board and stores the call's participants in state.
 */
package im.app.call

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun CallManager.startGroupCall(
    cid: Long,
    media: String,
    userIds: List<Long>,
    my: Int,
) {
    val rtc = try {
        api.start(cid, media, userIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "CallManager", "start group call failed", e)
        val detail = (e as? ApiException)?.code
        // On error code 8006 the board is refreshed in a separate coroutine launched on scope.
        // This runs even when the attempt is outdated.
        if (detail == 8006) scope.launch { refreshGroupQuietly(cid) }
        if (my == epoch) {
            end(800L, CardUi.error(detail, true))
        }
        return
    }
    // The board is updated before the epoch check, so even an abandoned attempt leaves the
    // server's call visible on the board.
    _board.value = _board.value.apply(rtc.call)
    val next = _state.value
    if (my != epoch || next == null || next.phase != CallManager.Phase.STARTING) {
        hangupRemote(rtc.call.callId, false)
        return
    }
    prefs.edit().putLong("orphan_call_id", rtc.call.callId).apply()
    _state.value = next.copy(
        callId = rtc.call.callId,
        phase = CallManager.Phase.OUTGOING,
        participants = rtc.call.participants,
    )
    showBusy(rtc.call, userIds)
    engine.enter(rtc.rtc, next.speaker, true)
    engine.cloud?.muteLocalAudio(true)
    applyVideo()
    sounds.ringback()
    startHeartbeat(rtc.call.callId)
    // Group calls use their own timeout handler, onGroupRingTimeout, after the same 70 seconds.
    startTimer(70_000L) { onGroupRingTimeout() }
}
