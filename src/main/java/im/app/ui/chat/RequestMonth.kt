/*
 * Fills a Compose-observed month cache from the server's per-day first-seq endpoint. Months are
 * deduplicated synchronously before a coroutine starts in the caller's scope, and results arrive
 * later as cache and earliest updates.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import im.core.model.ImLog
import im.core.presentation.HistoryCalendar
import im.data.network.MessageSearchApi
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fetches one month's day→first_seq from the server into [cache]; each month is requested
 *  at most once per [requested] set. Failures are logged. */
fun requestMonth(
    scope: CoroutineScope, requested: HashSet<YearMonth>, ym: YearMonth, api: MessageSearchApi,
    cid: Long, cache: SnapshotStateMap<YearMonth, Map<LocalDate, Long>>,
    earliest: MutableState<LocalDate?>,
) {
    // add returns false for a month already in the set, so repeats exit here, and a failed month
    // stays marked and is not requested again.
    if (!requested.add(ym)) return
    scope.launch {
        try {
            val r = api.days(cid, HistoryCalendar.monthParam(ym))
            // Items whose day fails to parse are dropped, and toMap keeps the last firstSeq for a
            // duplicate day.
            cache[ym] = r.items.mapNotNull { d -> HistoryCalendar.parseDay(d.day)?.let { it to d.firstSeq } }.toMap()
            HistoryCalendar.parseDay(r.earliestDay)?.let { earliest.value = it }   // earliest day reported by the server
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Cancellation is rethrown above so the scope can stop the coroutine, while other
            // errors only log and leave this month absent from the cache.
            ImLog.sink.log('W', "ChatHistory", "days $ym failed", e)
        }
    }
}
