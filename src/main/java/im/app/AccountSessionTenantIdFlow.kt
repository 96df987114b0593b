/*
 * Cold Flow whose every collect subscribes to the user-map StateFlow and maps each snapshot to a
 * tenantId; the collect call does not return normally.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class AccountSessionTenantIdFlow(
    private val source: StateFlow<Map<Long, User>>,
    private val session: AccountSession,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(AccountSessionTenantIdCollector(collector, session))
    }
}
