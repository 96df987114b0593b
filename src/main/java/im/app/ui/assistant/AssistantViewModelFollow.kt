/*
 * Follows an assistant turn's streamed updates and feeds each one through a reveal pipeline that
 * paces the text to the UI. While the turn still reports running, it re-reads the session and
 * follows again. Recovery is limited to three extra rounds, and the local running flag is cleared
 * once the turn has finished.
 */
package im.app.ui.assistant

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.protocol.AssistantTurn
import im.core.sync.assistant.AnswerReveal
import im.core.sync.assistant.TurnTypewriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun AssistantViewModel.followTurn(scope: CoroutineScope, turn0: AssistantTurn) {
    // 单次 follow 断连不等于回答失败：turn 仍为 running 时由这里补拉会话并续接。
    // 本地字符逐步显露：以 ~40 字符/秒把已显露的那段推给 UI
    var turn = turn0
    // 1000 / 40 gives 25, the milliseconds per revealed character; any value below 1 is raised to
    // 1.
    val cpsInt = (1000L / 40L).toInt()
    val revealCps = AnswerReveal(if (cpsInt < 1) 1 else cpsInt)
    // Each revealed state replaces its turn; a running turn is marked as typing until it ends.
    val reveal = TurnTypewriter(scope, revealCps) { t ->
        replace(t)
        if (t.state == "running") { if (t.id !in typingIds) typingIds.add(t.id) } else typingIds.remove(t.id)
    }
    typewriter = reveal
    var followAttempts = 0
    try {
        turn = account.assistant.follower().follow(turn) { update -> reveal.offer(update) }
        reveal.flush()
        // follow 结束后 turn 仍标 running（响应读取提前退出）时，最多补拉 3 次并续接
        while (turn.state == "running" && followAttempts < 3) {
            // The counter goes up before the delay, so there are at most three rounds of a 2 s
            // wait followed by a re-follow.
            followAttempts++
            delay(2000L)
            // If the turn is missing from the re-read session, recovery ends.
            val RunningTrackerSubscription = api.session(sessionId).turns.firstOrNull { it.id == turn.id } ?: break
            // 仍在 running 的 turn 先清空已有内容，交由下一次 follow 重新填充
            turn = if (RunningTrackerSubscription.state == "running") {
                RunningTrackerSubscription.copy(answer = "", steps = emptyList(), cites = emptyList(), artifacts = emptyList(), lastSeq = 0)
            } else {
                RunningTrackerSubscription
            }
            reveal.offer(turn)
            turn = account.assistant.follower().follow(turn) { update -> reveal.offer(update) }
            reveal.flush()
        }
    } catch (ce: CancellationException) {
        // Rethrown so that cancellation is not swallowed by the generic Exception branch below.
        throw ce
    } catch (e: ApiException) {
        fail(e)
    } catch (e: Exception) {
        ImLog.sink.log('W', "Assistant", "follow failed", e)
    } finally {
        // A turn that is still running after all attempts leaves the local running mark set.
        if (turn.state != "running") account.assistant.localRunning(0L)
    }
}
