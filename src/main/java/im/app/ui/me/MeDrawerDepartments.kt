/*
 * Refreshes org data for the signed-in user, ignoring any failure, then reads all departments from
 * the local database and publishes them to the given state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

import im.app.AccountSession

suspend fun loadDepartments(
    departments: MutableState<List<*>>,
    session: AccountSession,
) {
    // Refreshing the org data is best effort; departments are read from the local db either way.
    kotlin.runCatching {
        session.org.ensure(kotlin.collections.listOf(session.userId))
    }
    val list = session.db.org.departments()
    departments.value = list
}
