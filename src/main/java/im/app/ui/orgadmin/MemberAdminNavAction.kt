/*
 * A callback that navigates for one id: classId 0 calls editMember, any other value calls role.
 */
package im.app.ui.orgadmin

internal class MemberAdminNavAction(
    private val nav: OrgAdminNav,
    private val id: Long,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> nav.editMember(id)
            else -> nav.role(id)
        }
    }
}
