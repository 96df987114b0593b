/*
 * Cold Flow whose every collect subscribes to the user-map StateFlow and maps each snapshot to the
 * personal-identity flag; the collect call does not return normally.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

class AccountSessionPersonalFlow(
    private val source: StateFlow<Map<Long, User>>,
    private val session: AccountSession,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AccountSessionPersonalCollector(collector, session))
    }
}
