/*
 * Feeds a time flow from a loop that only suspends in delay, so it runs until the collector is
 * cancelled.
 */
package im.app.ui.chat

import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the current time, then again shortly after the next local midnight or after [until]
 * (adjusted by the account's clock offset), whichever comes first.
 */
internal suspend fun FlowCollector<Long>.emitTicks(until: Long, vm: ChatViewModel) {
    var now = System.currentTimeMillis()
    emit(now)
    while (true) {
        var next = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault())
            .toInstant().toEpochMilli()
        // until is in server time, and subtracting the account offset gives the local clock. If
        // until is 0 or less, or already past, midnight is used.
        val untilLocal = until - vm.account.clockOffsetMs
        if (until > 0L && untilLocal > now) {
            next = min(untilLocal, next)
        }
        // The extra 500 ms wakes just past the boundary: 60,000 ms to midnight gives a 60,500 ms
        // delay.
        delay(next - now + 500)
        now = System.currentTimeMillis()
        emit(now)
    }
}
