/*
 * Every 40 ms, reveals more of the typewriter's current turn and offers its visible part to
 * outgoing. It stops once shown reaches target, no turn is current, or the scope is cancelled.
 */
package im.core.sync.assistant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.offerTurns(typewriter: TurnTypewriter) {
    while (isActive) {
        delay(40L)
        val reveal = typewriter.reveal
        if (reveal.shown >= reveal.target) return
        val turn = typewriter.current ?: return
        val remaining = reveal.target - reveal.shown
        if (remaining > 0) {
            // Normal pace reveals a twelfth of what remains, and at least one: with 30 left, the
            // step is 2.
            var step = maxOf(1, remaining / 12)
            if (reveal.finishing) {
                // Spread what is left over the ticks that remain.
                step = maxOf(step, (remaining + reveal.ticksLeft - 1) / reveal.ticksLeft.coerceAtLeast(1))
                // Since ticksLeft never drops below 1, the final ticks reveal everything left.
                if (reveal.ticksLeft > 1) reveal.ticksLeft--
            }
            reveal.shown = minOf(reveal.target, reveal.shown + step)
        }
        typewriter.outgoing.offer(typewriter.visible(turn))
    }
}
