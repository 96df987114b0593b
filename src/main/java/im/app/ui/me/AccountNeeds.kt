/*
 * Members the account screens call on other parts' classes, written from their callers.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import im.app.AppGraph
import im.app.ui.components.MenuRow
import im.core.model.Department
import im.core.model.User
import im.core.presentation.ProfileField

/** 退出全部账号：本机存的其它账号先各自在服务端注销并移除，再退出当前账号。 */
suspend fun AppGraph.logoutAll() {
    // The other saved accounts are removed one at a time, in list order. logout() for the current
    // account runs only after the loop finishes, so if any remove throws, the loop stops and
    // logout() is never reached.
    for (saved in others.current().items) others.remove(saved.accountId)
    logout()
}

/** 资料字段：每个 [ProfileField] 一行「标题 · 值」。 */
@Composable
internal fun ProfileFieldRows(fields: List<Any>) {
    // Every element must be a ProfileField, or the cast throws ClassCastException. The fourth
    // MenuRow argument is true for all rows but the last: three fields give true, true, false.
    fields.forEachIndexed { i, f ->
        f as ProfileField
        MenuRow(null, f.label, f.value, i < fields.lastIndex, false, null)
    }
}

/** 一个人的档案字段：所在部门（受管字段）、邮箱、座机，空的不列。 */
internal fun profileFieldsOf(user: User, departments: List<*>): List<ProfileField> = listOfNotNull(
    departments.filterIsInstance<Department>().firstOrNull { it.deptId == user.mainDeptId }?.let { ProfileField("部门", it.name) },
    user.email.takeIf { it.isNotEmpty() }?.let { ProfileField("邮箱", it) },
    user.tel.takeIf { it.isNotEmpty() }?.let { ProfileField("座机", it) },
)
