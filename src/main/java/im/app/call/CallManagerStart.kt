/*
 * Starts a one-to-one call. It asks the server to create the call, then acts only if this attempt
 * is still the current one and still in the starting phase. In that case it stores the call id,
 * enters the RTC engine with local audio muted, plays ringback, and starts the heartbeat and the
 * ring timeout.
 */
package im.app.call

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import java.util.concurrent.CancellationException

internal suspend fun CallManager.startCall(cid: Long, media: String, my: Int) {
    val rtc = try {
        api.start(cid, media, emptyList())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ImLog.sink.log('W', "CallManager", "start call failed", e)
        // The epoch check stops a failed, outdated attempt from ending a newer call.
        if (my == epoch) {
            val detail = (e as? ApiException)?.code
            end(800L, CardUi.error(detail, false))
        }
        return
    }
    val next = _state.value
    // The server has already created this call, so a stale or abandoned attempt hangs it up
    // remotely rather than leaving it open.
    if (my != epoch || next == null || next.phase != CallManager.Phase.STARTING) {
        hangupRemote(rtc.call.callId, false)
        return
    }
    prefs.edit().putLong("orphan_call_id", rtc.call.callId).apply()
    _state.value = next.copy(callId = rtc.call.callId, phase = CallManager.Phase.OUTGOING)
    engine.enter(rtc.rtc, next.speaker, false)
    engine.cloud?.muteLocalAudio(true)
    applyVideo()
    sounds.ringback()
    startHeartbeat(rtc.call.callId)
    // If nobody answers within 70 seconds, onRingTimeout runs.
    startTimer(70_000L) { onRingTimeout() }
}
