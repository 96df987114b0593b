/*
 * Reads the departments list from account.db.org.departments() and replaces the value of the
 * departments state with it.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableState
import im.app.AccountSession

public class ProfileScreenLoadDepartments(
    public val account: AccountSession,
    public val departments: MutableState<List<Any?>>,
) {
    suspend fun run() {
        departments.value = account.db.org.departments()
    }
}
