/*
 * Each collect picks a downstream collector from classId, then collects source through it. Ids 0,
 * 1 and 2 get an AccountSessionMapCollector with code 1, 6 or 9. Any other id gets a
 * ChatScreenRefCollector with code 18.
 */
package im.app

import im.app.ui.chat.ChatScreenRefCollector

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import kotlin.jvm.internal.Ref

internal class AccountSessionSpecialMap5(
    private val source: StateFlow<Any?>,
    private val classId: Int,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each variant selects its own mapping; the last one uses a counting collector starting at 0.
        val downstream: FlowCollector<Any?> = when (classId) {
            // The ChatScreenRefCollector branch builds a new IntRef on every collect call, so its
            // counter is never shared between collections.
            0 -> AccountSessionMapCollector(collector, 1)
            1 -> AccountSessionMapCollector(collector, 6)
            2 -> AccountSessionMapCollector(collector, 9)
            else -> ChatScreenRefCollector(18, Ref.IntRef(), collector)
        }
        source.collect(downstream)
    }
}
