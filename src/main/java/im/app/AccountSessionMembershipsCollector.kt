/*
 * Ignores the map's contents and uses each emission only as a trigger to reread memberships from
 * the org database and forward them.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.FlowCollector

class AccountSessionMembershipsCollector(
    private val downstream: FlowCollector<Map<Long, List<Long>>>,
    private val session: AccountSession,
) : FlowCollector<Map<Long, User>> {
    override suspend fun emit(value: Map<Long, User>) {
        downstream.emit(session.db.org.memberships())
    }
}
