/*
 * Fills a Compose state with department ids mapped to names from the session's org database.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession

/** Loads department id → name for the ACL screen. */
internal suspend fun loadDeptNames(session: AccountSession, state: MutableState<Map<Long, String>>) {
    // For a repeated deptId, associate keeps the last name.
    state.value = session.db.org.departments().associate { department -> department.deptId to department.name }
}
