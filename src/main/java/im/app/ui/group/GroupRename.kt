/*
 * Changes either a group's name or its other renamable field, passing null for the field left
 * unchanged.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.sync.GroupResult

internal suspend fun AccountSession.renameGroup(isName: Boolean, groupId: Long, value: String): GroupResult<Unit> {
    val groups = client.groups
    return if (isName) groups.rename(groupId, value, null) else groups.rename(groupId, null, value)
}
