/*
 * Each incoming version only triggers a fresh LateTargets query; its result is forwarded
 * downstream, and the number itself is ignored.
 */
package im.data.room

import im.core.sync.LateTargets
import kotlinx.coroutines.flow.FlowCollector

class FriendsFlowCollector(
    val downstream: FlowCollector<Any?>,
    val targets: LateTargets<*>,
    private val kind: Int,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val v = when (kind) {
            0 -> {
                // Keyed by userId; with a duplicate userId the later friend wins.
                targets.allFriends().associateBy { it.userId }
            }
            1 -> {
                targets.allRequests()
            }
            else -> {
                targets.allTenantLinks()
            }
        }
        downstream.emit(v)
    }
}
