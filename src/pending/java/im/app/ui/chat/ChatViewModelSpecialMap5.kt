/*
 * Picks the pipeline at collection time: each collect call switches on classId, casts source and
 * target to the types that case needs, and forwards every result to the downstream collector.
 * Nothing runs at construction, so each collection is a fresh run. A source or target of the wrong
 * type fails only then, with a ClassCastException.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.app.AccountSessionMapCollector
import im.app.drive.DriveSessionTransfers
import im.app.notify.MessageNotifierSource
import im.core.model.Message
import im.core.sync.LateTargets
import im.data.room.RoomImDatabaseConversations
import im.data.room.RoomImDatabaseGroups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart

/**
 * Flow whose collection depends on [classId]: a mapping collector over [source],
 * or an onStart / catch / dropWhile / combine step built from [source] and [target].
 */
@Suppress("UNCHECKED_CAST")
class ChatViewModelSpecialMap5(
    val classId: Int,
    val source: Any?,
    val target: Any?,
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (classId) {
            // The numeric first argument selects ChatScreen21Collector's behaviour. The cases
            // below reuse that class with different numbers and targets.
            0 -> (source as Flow<Any?>).collect(ChatScreen21Collector(collector, target as ChatViewModel))
            // Collecting a StateFlow never completes normally, so cases 1 and 3–10 run until the
            // caller's coroutine is cancelled.
            1 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(6, collector, target as Message))
            2 -> (source as Flow<Any?>).collect(AccountSessionMapCollector(collector, target as AccountSession, 3))
            3 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(9, collector, target as LateTargets))
            4 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(10, collector, target as LateTargets))
            5 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(11, collector, target as LateTargets))
            6 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(12, collector, target as RoomImDatabaseConversations))
            7 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(13, collector, target as LateTargets))
            8 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(14, collector, target as LateTargets))
            9 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(15, collector, target as RoomImDatabaseGroups))
            10 -> (source as StateFlow<Any?>).collect(ChatScreen21Collector(16, collector, target as RoomImDatabaseGroups))
            // The source block runs first and may emit before the state flow's current value.
            11 -> (target as MutableStateFlow<Any?>)
                .onStart(source as suspend FlowCollector<Any?>.() -> Unit)
                .collect(collector)
            // The target handler sees only exceptions thrown upstream of catch, not those thrown
            // by the downstream collector.
            12 -> (source as Flow<Any?>)
                .catch(target as suspend FlowCollector<Any?>.(Throwable) -> Unit)
                .collect(collector)
            // Leading values are skipped while the predicate holds. After its first false, every
            // value passes, including later matches.
            13 -> (source as Flow<Any?>)
                .dropWhile(target as suspend (Any?) -> Boolean)
                .collect(collector)
            else -> combineTransform(
                *(source as Array<Flow<Any?>>),
                transform = DriveSessionTransfers(4, target as MessageNotifierSource, null)
                    as suspend FlowCollector<Any?>.(Array<Any?>) -> Unit,
            ).collect(collector)
        }
    }
}
