/*
 * Refreshes org data for the signed-in user, ignoring any failure, then reads all departments from
 * the local database and publishes them to the given state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadDepartments(
    departments: MutableState<List<*>>,
    session: AccountSession,
) {
    // Refreshing the org data is best effort; departments are read from the local db either way.
    kotlin.runCatching {
        session.org.ensure(kotlin.collections.listOf(session.userId))
    }.onFailure { if (it is CancellationException) throw it }
    val list = session.db.org.departments()
    departments.value = list
}
