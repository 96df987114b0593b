/*
 * Follows one assistant turn by repeatedly reading its event stream from AssistantApi.events after
 * the turn's lastSeq, folding each event into a new immutable copy of the turn. Each changed copy
 * goes to onUpdate. The loop ends when the state leaves running, or when two consecutive short
 * reads at the same lastSeq bring no progress. An IOException triggers a growing backoff, which
 * ends early when wake returns.
 */
package im.core.sync.assistant

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantArtifact
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantCite
import im.core.protocol.AssistantDelta
import im.core.protocol.AssistantDiscard
import im.core.protocol.AssistantDone
import im.core.protocol.AssistantStep
import im.core.protocol.AssistantTurn
import im.core.protocol.ProtocolJson
import im.data.network.AssistantApi

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** 跟随一轮助手回复直到结束（follow）。
 *
 * [api] 提供事件流；wake 是唤醒信号，events() 出错后在退避时间内等待它。满 60 秒的空连接正常续接，
 * 同一位置连续两轮无推进即停止。 */
internal class TurnFollower(
    private val api: AssistantApi,
    private val wake: suspend () -> Unit,
    private val backoffMs: (Int) -> Long = { i -> minOf(2_000L * i, 8_000L) },
    private var emptyPauseMs: Long = 1000L,
    private var now: () -> Long = { System.currentTimeMillis() },
) {
    /** 跟随 [turn]，每次变化回调最新状态；返回最终状态 */
    @Throws(ApiException::class)
    suspend fun follow(turn: AssistantTurn, onUpdate: suspend (AssistantTurn) -> Unit): AssistantTurn {
        var cur = turn
        var emptyStreak = 0
        var failures = 0
        // Resets the empty streak if the failed read still advanced lastSeq, then waits
        // backoffMs(failures) or until wake returns; by default that is 2000, 4000, 6000, then
        // 8000 ms for every later failure.
        suspend fun backOff(mark: Int) {
            if (cur.lastSeq != mark) emptyStreak = 0
            failures += 1
            withTimeoutOrNull(backoffMs.invoke(failures)) { wake.invoke() }
        }
        while (cur.state == "running") {
            val mark = cur.lastSeq
            val started = now.invoke()
            try {
                api.events(cur.id, cur.lastSeq) { e ->
                    var t = cur
                    // Events at or below lastSeq are replays and are skipped; a seq below 1 always
                    // passes but never moves lastSeq.
                    if (e.seq < 1 || e.seq > t.lastSeq) {
                        try {
                        when (e.event) {
                            "delta" -> {
                                val d = ProtocolJson.decodeFromString(AssistantDelta.serializer(), e.data)
                                t = t.copy(answer = t.answer + d.text)
                            }
                            "step" -> {
                                val s = ProtocolJson.decodeFromString(AssistantStep.serializer(), e.data)
                                // Step, action and ask events replace the entry with the same id
                                // in place, keeping list order, or append a new one.
                                val i = t.steps.indexOfFirst { it.id == s.id }
                                t = t.copy(steps = if (i >= 0) t.steps.toMutableList().also { it[i] = s } else t.steps + s)
                            }
                            "action" -> {
                                val a = ProtocolJson.decodeFromString(AssistantAction.serializer(), e.data)
                                val i = t.actions.indexOfFirst { it.id == a.id }
                                t = t.copy(actions = if (i >= 0) t.actions.toMutableList().also { it[i] = a } else t.actions + a)
                            }
                            "ask" -> {
                                val ask = ProtocolJson.decodeFromString(AssistantAsk.serializer(), e.data)
                                val i = t.asks.indexOfFirst { it.id == ask.id }
                                t = t.copy(asks = if (i >= 0) t.asks.toMutableList().also { it[i] = ask } else t.asks + ask)
                            }
                            "cite" -> {
                                val c = ProtocolJson.decodeFromString(AssistantCite.serializer(), e.data)
                                // A cite with the same n replaces the old one, but the new one
                                // moves to the end of the list.
                                t = t.copy(cites = t.cites.filter { it.n != c.n } + c)
                            }
                            "artifact" -> {
                                val f = ProtocolJson.decodeFromString(AssistantArtifact.serializer(), e.data)
                                // An artifact is dropped only if its positive fileId is already
                                // present; a fileId of 0 or below is always appended.
                                if (t.artifacts.none { it.fileId == f.fileId && f.fileId > 0 }) t = t.copy(artifacts = t.artifacts + f)
                            }
                            "discard" -> {
                                val d = ProtocolJson.decodeFromString(AssistantDiscard.serializer(), e.data)
                                // Discard cuts the answer to keep code points, so surrogate pairs
                                // stay whole; keep 3 on a 5-code-point answer leaves the first 3,
                                // keep 5 or more changes nothing, and a negative keep clears the
                                // answer.
                                val keep = if (d.keep < 0) 0 else d.keep
                                if (keep < t.answer.codePointCount(0, t.answer.length)) {
                                    val idx = t.answer.offsetByCodePoints(0, keep)
                                    t = t.copy(answer = t.answer.substring(0, idx))
                                }
                            }
                            "done" -> {
                                val d = ProtocolJson.decodeFromString(AssistantDone.serializer(), e.data)
                                t = t.copy(state = d.state.ifEmpty { "ok" }, note = d.note)
                            }
                        }
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown so that stopping the coroutine is not
                            // logged as a bad event.
                            throw ce
                        } catch (ex: Exception) {
                            // A malformed payload is only logged; its seq is still recorded below,
                            // so the event is not read again.
                            ImLog.sink.log('W', "Assistant", "bad event ${e.event}#${e.seq}", ex)
                        }
                        if (e.seq > 0) t = t.copy(lastSeq = e.seq)
                    }
                    // onUpdate runs only when the event changed the turn, and cur is set first so
                    // the next event builds on it.
                    if (t != cur) { cur = t; onUpdate.invoke(cur) }
                }
                failures = 0
                if (cur.state != "running") return cur
                if (cur.lastSeq != mark) {
                    emptyStreak = 0
                    continue
                }
                // A read that lasted at least 60 seconds without progress counts as a normal idle
                // close and reconnects without adding to the empty streak.
                if (now.invoke() - started >= 60_000L) {
                    emptyStreak = 0
                    continue
                }
                emptyStreak += 1
                // Two short empty reads in a row stop following with the turn still running;
                // between them it waits emptyPauseMs.
                if (emptyStreak >= 2) return cur
                delay(emptyPauseMs)
            } catch (e: IOException) {
                // Only IOException is retried; any other exception leaves follow.
                backOff(mark)
            }
        }
        return cur
    }
}
