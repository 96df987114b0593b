/*
 * Turns each user-map snapshot into the session user's tenantId, emitting 0L when the result is
 * missing.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.FlowCollector

class AccountSessionTenantIdCollector(
    private val downstream: FlowCollector<Long>,
    private val session: AccountSession,
) : FlowCollector<Map<Long, User>> {
    override suspend fun emit(value: Map<Long, User>) {
        downstream.emit(value[session.userId]?.tenantId ?: 0L)
    }
}
