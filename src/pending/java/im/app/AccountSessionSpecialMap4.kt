/*
 * Each collect wraps the downstream collector in an AccountSessionMapCollector with a code picked
 * from classId, then collects source through it.
 */
package im.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

internal class AccountSessionSpecialMap4(
    private val source: StateFlow<Any?>,
    private val classId: Int,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each variant selects its own mapping in the shared collector.
        val downstream = AccountSessionMapCollector(
            collector,
            when (classId) {
                // Example: classId 1 gives code 2; any value other than 0 or 1, including
                // negatives, gives code 5.
                0 -> 0
                1 -> 2
                else -> 5
            },
        )
        source.collect(downstream)
    }
}
