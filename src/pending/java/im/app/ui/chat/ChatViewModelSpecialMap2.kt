/*
 * Wraps an upstream flow so that each value passes through AccountSessionSpecialMap4, with the
 * kind choosing that collector's variant number.
 */
package im.app.ui.chat

import im.app.AccountSessionSpecialMap4
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelSpecialMap2(
    private val upstream: Flow<Any?>,
    private val kind: Int
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each kind maps through its own variant of the shared collector
        val variant = when (kind) {
            0 -> 8
            1 -> 3
            2 -> 4
            3 -> 10
            4 -> 11
            5 -> 12
            // Any kind not listed, including negative ones, falls to variant 14.
            6 -> 13
            else -> 14
        }
        upstream.collect(AccountSessionSpecialMap4(collector, variant))
    }

}
