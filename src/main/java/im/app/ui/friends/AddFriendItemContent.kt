/*
 * Renders one row of the add-contact list by index, taking the branch fixed by classId. Which
 * secondary constructor is called sets classId, and only the order of its arguments tells the two
 * apart. items must hold User values for classId 0 and PhoneContacts.Row values otherwise, or the
 * cast throws. Both branches pass their text and a remembered click callback to PersonRow and pass
 * the shared friends state on to the row actions.
 */
package im.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.app.ui.theme.ImColors
import im.core.model.User
import im.core.presentation.OrgTree
import im.core.presentation.PhoneContacts
import im.core.presentation.ProfileRules

/**
 * 添加联系人页的列表项。
 *
 * • classId 0：成员行，副标题取组织后缀，为空时改用 IM 号标签。
 * • 其他：手机通讯录行，通讯录名与 IM 姓名不同时，标题显示通讯录名、副标题显示 IM 姓名。
 */
internal class AddFriendItemContent(
    private val classId: Int,
    private val items: List<Any?>,
    private val openProfile: (Long) -> Unit,
    private val selfTenant: State<Long>,
    private val colors: ImColors,
    private val friends: MutableState<*>,
) {

    /**
     * Passing selfTenant before colors selects classId 0, the member branch.
     */
    constructor(items: List<Any?>, openProfile: (Long) -> Unit, selfTenant: State<Long>, colors: ImColors, friends: MutableState<*>) : this(0, items, openProfile, selfTenant, colors, friends)
    /**
     * Passing colors before selfTenant selects classId 1, the phone-contact branch.
     */
    constructor(items: List<Any?>, openProfile: (Long) -> Unit, colors: ImColors, selfTenant: State<Long>, friends: MutableState<*>) : this(1, items, openProfile, selfTenant, colors, friends)

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                val user = items[index] as User
                var subtitle = OrgTree.suffix(user, selfTenant.value)
                if (subtitle.isEmpty()) subtitle = ProfileRules.imIdLabel(user)
                // Keyed on openProfile and user, so the click lambda is rebuilt only when one of
                // them changes.
                val onClick = remember(openProfile, user) { { openProfile(user.userId) } }
                PersonRow(user, user.userId, user.name, subtitle, onClick) {
                    UserRowActions(user, colors, friends)
                }
            }
            else -> {
                val row = items[index] as PhoneContacts.Row
                // row.user may be null, and then a placeholder is built from the id, e.g. userId
                // 42 gives "用户42".
                val name = row.user?.name ?: "用户${row.userId}"
                val contactName = row.contactName
                // 通讯录名为空或与 IM 姓名相同时只显示 IM 姓名
                val (title, subtitle) = if (contactName.isEmpty() || contactName == name) {
                    name to ""
                } else {
                    // For example, contactName "Ann" and IM name "Anna" give the title "Ann" and
                    // the subtitle "IM 姓名：Anna".
                    contactName to "IM 姓名：$name"
                }
                val onClick = remember(openProfile, row) { { openProfile(row.userId) } }
                PersonRow(row.user, row.userId, title, subtitle, onClick) {
                    PhoneContactActions(row, colors, selfTenant, friends)
                }
            }
        }
    }
}
