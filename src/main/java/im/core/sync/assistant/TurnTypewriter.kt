package im.core.sync.assistant

import im.core.protocol.AssistantTurn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Paces a streamed assistant answer to the screen: [offer] takes each state of the followed turn,
 * and [offerTurns] reveals its answer a little every 40 ms, handing the visible part to
 * [outgoing], which passes on at most one state per 120 ms. Once the turn has ended, what is left
 * is revealed within [AnswerReveal.finishTicks] ticks.
 */
class TurnTypewriter(
    private val scope: CoroutineScope,
    val reveal: AnswerReveal,
    emit: (AssistantTurn) -> Unit,
) {
    internal val outgoing = TurnRenderThrottle(scope, emit)

    /** The latest state of the followed turn. */
    @Volatile
    var current: AssistantTurn? = null

    private var job: Job? = null

    fun offer(turn: AssistantTurn) {
        current = turn
        reveal.target = turn.answer.length
        if (reveal.shown > reveal.target) reveal.shown = reveal.target
        if (turn.state != "running" && !reveal.finishing) {
            reveal.finishing = true
            reveal.ticksLeft = reveal.finishTicks
        }
        if (reveal.shown >= reveal.target) outgoing.offer(visible(turn))
        else if (job?.isActive != true) job = scope.launch { offerTurns(this@TurnTypewriter) }
    }

    /** Shows the whole answer at once. */
    fun flush() {
        reveal.shown = reveal.target
        current?.let { outgoing.offer(visible(it)) }
        outgoing.flush()
    }

    /** [turn] with its answer cut to the characters shown so far. */
    fun visible(turn: AssistantTurn): AssistantTurn = turn.copy(answer = turn.answer.take(reveal.shown))
}
