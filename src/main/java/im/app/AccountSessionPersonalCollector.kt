/*
 * Turns each user-map snapshot into whether the session user has a personal identity, reading
 * isPersonalIdentity when the user is in the map.
 */
package im.app

import im.core.model.User

import kotlinx.coroutines.flow.FlowCollector

class AccountSessionPersonalCollector(
    private val downstream: FlowCollector<Boolean>,
    private val session: AccountSession,
) : FlowCollector<Map<Long, User>> {
    override suspend fun emit(value: Map<Long, User>) {
        val me = value[session.userId]
        // Without the user, the fallback emits false if the cache or identity is missing, or if
        // its tenantKind is not 3.
        if (me != null) {
            downstream.emit(me.isPersonalIdentity)
        } else {
            // Fall back to the stored account's identity while the user is not loaded
            downstream.emit(
                session.graph.sessions.cached?.identity(session.userId)?.tenantKind == 3
            )
        }
    }
}
