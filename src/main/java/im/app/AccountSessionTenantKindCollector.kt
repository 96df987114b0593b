/*
 * Turns each user-map snapshot into whether the session user's tenantKind equals 2, and emits
 * false when that user is absent.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.FlowCollector

class AccountSessionTenantKindCollector(
    private val downstream: FlowCollector<Boolean>,
    private val session: AccountSession,
) : FlowCollector<Map<Long, User>> {
    override suspend fun emit(value: Map<Long, User>) {
        downstream.emit(value[session.userId]?.tenantKind == 2)
    }
}
