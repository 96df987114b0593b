/*
 * Fills a lazy list with history rows in one of two layouts chosen by classId. For 0 it lists days
 * keyed by epoch day, and for 1 it lists search results keyed by message id, followed by a footer.
 * Each public constructor stores its typed arguments in the same untyped fields and fixes classId.
 * Invoke then casts the fields back to the types its branch expects, so a field's meaning depends
 * entirely on which constructor built the object.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import im.core.model.Message
import im.core.presentation.HistoryCategory
import im.core.presentation.NameResolver
import im.data.network.MessageSearchApi
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

// Fields hold the date list's state (classId 0) or the search results' state (classId 1).
internal class HistoryItemsLambda : Function1<androidx.compose.foundation.lazy.LazyListIntervalContent, Unit> {
    /**
     * Holds a List of LocalDate for classId 0 and a HistoryResults for classId 1.
     */
    private val source: Any?
    private val setOrResolver: Any?
    private val scopeOrZone: Any?
    private val apiOrCategory: Any?
    private val millis: Long
    /**
     * For classId 0 these two hold a snapshot map of loaded messages and a map of message-or-null
     * by Long key; for classId 1 they hold a one-argument callback and a no-argument action.
     */
    private val mapOrFunction1: Any?
    private val mapOrFunction0: Any?
    private val dateOrState: Any?
    private val function: Function1<Any?, Unit>
    private val state: MutableState<*>
    private val classId: Int

    /**
     * Reached only through the two public constructors, which keep classId and the stored field
     * types in step.
     */
    private constructor(source: Any?, setOrResolver: Any?, scopeOrZone: Any?, apiOrCategory: Any?, millis: Long, mapOrFunction1: Any?, mapOrFunction0: Any?, dateOrState: Any?, function: Function1<Any?, Unit>, state: MutableState<*>, classId: Int) {
        this.source = source
        this.setOrResolver = setOrResolver
        this.scopeOrZone = scopeOrZone
        this.apiOrCategory = apiOrCategory
        this.millis = millis
        this.mapOrFunction1 = mapOrFunction1
        this.mapOrFunction0 = mapOrFunction0
        this.dateOrState = dateOrState
        this.function = function
        this.state = state
        this.classId = classId
    }
    
    public constructor(source: List<LocalDate>, setOrResolver: HashSet<LocalDate>, scopeOrZone: CoroutineScope, apiOrCategory: MessageSearchApi, millis: Long, mapOrFunction1: SnapshotStateMap<Long, Message>, mapOrFunction0: Map<Long, Message?>, dateOrState: LocalDate, function: Function1<Any?, Unit>, state: MutableState<Message?>) : this((source), (setOrResolver), (scopeOrZone), (apiOrCategory), (millis), (mapOrFunction1), (mapOrFunction0), (dateOrState), (function), (state), (0))
    
    /**
     * Parameter order differs from field order: millis comes before the zone, and the last two
     * MutableState arguments go to state and dateOrState respectively.
     */
    public constructor(source: HistoryResults, setOrResolver: NameResolver, millis: Long, scopeOrZone: ZoneId, apiOrCategory: HistoryCategory, function: Function1<Any?, Unit>, mapOrFunction1: Function1<Any?, Unit>, mapOrFunction0: Function0<Unit>, state: MutableState<Message?>, dateOrState: MutableState<Message?>) : this((source), (setOrResolver), (scopeOrZone), (apiOrCategory), (millis), (mapOrFunction1), (mapOrFunction0), (dateOrState), (function), (state), (1))

    override fun invoke(p0: LazyListIntervalContent) {
        when (classId) {
            0 -> {
                val content = p0
                val items = source as List<LocalDate>
                // Keys are epoch days, so the day after the epoch gets key 1; a date repeated in
                // the list would give two rows the same key, which lazy lists reject.
                content.items(items.size, key = { index -> items.get(index).toEpochDay() }, itemContent = HistoryDateItemsDefault4(items, setOrResolver as HashSet<LocalDate>, scopeOrZone as CoroutineScope, apiOrCategory as MessageSearchApi, millis, mapOrFunction1 as SnapshotStateMap<Long, Message>, mapOrFunction0 as Map<Long, Message?>, dateOrState as LocalDate, function, state))
            }
            else -> {
                val content = p0
                val results = source as HistoryResults
                val items = results.items
                content.items(items.size, key = { index -> items.get(index).id }, itemContent = HistoryDateItemsDefault4(items, setOrResolver as NameResolver, millis, scopeOrZone as ZoneId, apiOrCategory as HistoryCategory, function, mapOrFunction1 as Function1<Any?, Unit>, mapOrFunction0 as Function0<Unit>, state, dateOrState as MutableState<Message?>))
                // The footer row is added after the items even when items is empty.
                content.item(key = "footer", content = FindHistoryFooter(results, 1))
            }
        }
    }
}
