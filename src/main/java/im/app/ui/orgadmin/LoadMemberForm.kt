/*
 * Fetches one member's detail and fills two states from it: an editable MemberForm seeded from the
 * user's fields, and a Loadable holding the fetched detail. On failure only the Loadable turns
 * Failed with a readable message, and the form keeps its previous value.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.core.model.OrgAdminUser
import im.core.presentation.MemberForm
import im.core.presentation.OrgManageTexts

import java.util.concurrent.CancellationException

internal suspend fun loadMemberForm(
    account: AccountSession,
    userId: Long,
    form: MutableState<MemberForm>,
    original: MutableState<Loadable<OrgAdminUser>>,
) {
    try {
        val detail = account.orgAdmin.api.member(userId).member
        val user = detail.user
        // A mainDeptId of 0 is never prepended. For example, ids [3,5] with dept 7 give [7,3,5],
        // with dept 5 stay [3,5], and distinct drops repeated ids.
        val dept = user.mainDeptId
        // The main department always leads the department list.
        val depts = detail.deptIds.let { ids ->
            if (dept == 0L || ids.contains(dept)) ids else listOf(dept) + ids
        }.distinct()
        form.value = MemberForm(
            mainDeptId = dept,
            name = user.name,
            phone = user.phone,
            deptIds = depts,
        )
        // original is set after form, so once it reads Ready the form already holds the loaded
        // values.
        original.value = Loadable.Ready(detail)
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing up as a load
        // error.
        throw cancelled
    } catch (e: Exception) {
        original.value = Loadable.Failed(OrgManageTexts.error(e))
    }
}
