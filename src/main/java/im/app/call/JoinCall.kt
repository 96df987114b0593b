/*
 * Joins a server call and updates the board. If the epoch changed meanwhile, it hangs up remotely.
 * Otherwise it stores the call id, advances ACCEPTING to CONNECTING, enters the engine and starts
 * video, heartbeat and a 30-second media_failed timer. Join errors go to onJoinFailed.
 */
package im.app.call

import im.app.call.CallManager.Phase
import im.app.call.CallManager.Ui
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.protocol.ServerCall
import java.util.concurrent.CancellationException

internal suspend fun CallManager.joinCall(call: ServerCall, my: Int, ui: Ui) {
    val callWithRtc = try {
        api.join(call.callId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onJoinFailed(e, call, my)
        return
    }

    // 先把回傳的通話套用到群通話看板，再決定要不要進房。
    _board.value = _board.value.apply(callWithRtc.call)

    // The server-side join already succeeded, so a stale epoch undoes it with a non-busy remote
    // hangup instead of entering.
    if (my != epoch) {
        hangupRemote(call.callId, false)
        return
    }

    // 記下目前加入的通話 id。
    prefs.edit().putLong("orphan_call_id", call.callId).apply()
    val s = _state.value
    if (s != null) {
        // Only an ACCEPTING state advances; any other phase keeps its state unchanged.
        _state.value = if (s.phase == Phase.ACCEPTING) {
            s.copy(
                phase = Phase.CONNECTING,
                participants = callWithRtc.call.participants,
            )
        } else s
    }

    // When _state is null, the speaker setting falls back to ui.speaker.
    engine.enter(callWithRtc.rtc, _state.value?.speaker ?: ui.speaker, true)
    applyVideo()
    startHeartbeat(call.callId)
    startTimer(30_000L) { hangup("media_failed") }
}

private fun CallManager.onJoinFailed(e: Exception, call: ServerCall, my: Int) {
    ImLog.w("CallManager", "join failed", e)
    val code = (e as? ApiException)?.code
    if (code == 8001) {
        // 8001：把看板上這通電話標成 ended。
        _board.value = _board.value.apply(
            ServerCall(
                call.callId, call.cid, call.callerId, call.calleeId, call.media, "ended", call.result,
                call.createdAt, call.answeredAt, call.endedAt, call.durationMs, call.convType, call.participants,
            )
        )
    }
    // The error ending runs only for the current epoch; stale failures only log and update the
    // board.
    if (my == epoch) end(800L, CardUi.error(code, isMe = true))
}
