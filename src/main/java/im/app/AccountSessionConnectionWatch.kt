/*
 * Runs the connection watch for a session until it is cancelled. The one Ref created here is
 * shared across all emissions, so the collector can cancel the previous delayed round.
 */
package im.app

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Collects the session's connection state. A stop is handed to the app scope, either as an
 * identity loss or as a message; a connect starts the follow-up syncs in [scope] and schedules a
 * delayed refresh round.
 */
internal suspend fun AccountSession.watchConnection(scope: CoroutineScope): Nothing {
    val later = Ref.ObjectRef<Job?>()
    connection.state.collect(AccountSessionStartCollector(this, later, scope))
}
