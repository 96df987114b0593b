/*
 * Works as a composable body that shows DriveAclScreen when classId is 0 and MemberFormScreen
 * otherwise, handing either one the same session, both ids and onDone.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ui.orgadmin.MemberFormScreen

internal class DriveMoreScreensLambda26(
    private val session: AccountSession,
    private val id: Long,
    private val otherId: Long,
    private val onDone: () -> Unit,
    private val unused: Int,
    private val classId: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val composer = a1 as Composer
        a2 as Int
        return when (classId) {
            // Changed flags are always 1, and the screen's result is returned directly.
            0 -> (::DriveAclScreen as (AccountSession, Long, Long, () -> Unit, Composer, Int) -> Unit)(session, id, otherId, onDone, composer, updateChangedFlags(1))
            else -> (::MemberFormScreen as (AccountSession, Long, Long, () -> Unit, Composer, Int) -> Unit)(session, id, otherId, onDone, composer, updateChangedFlags(1))
        }
    }
}
