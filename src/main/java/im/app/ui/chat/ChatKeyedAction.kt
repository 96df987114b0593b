/*
 * Runs one of three id-bound actions chosen by kind, casting target to match. Kind 0 calls
 * DriveNav.pickFiles with the id, and kind 1 looks up that user's avatar in a State map. Any other
 * kind clears the announcement board's detailId only if it still equals this id.
 */
package im.app.ui.chat

import androidx.compose.runtime.State
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.drive.DriveNav
import im.core.model.User

class ChatKeyedAction(
    private val target: Any,
    private val id: Long,
    private val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when(this.kind) {
            0 -> {
                (target as DriveNav).pickFiles.invoke(id)
                return Unit
            }
            1 -> {
                val avatar = (target as State<Map<Long, User>>).value.get(id)?.avatar
                // A missing user and a null avatar both yield an empty string, so this branch
                // never returns null.
                return if (avatar == null) "" else avatar
            }
            else -> {
                val board = target as AppAnnouncementBoard
                val value = board.detailId
                if (value != null && value == id) {
                    board.detailId = null
                }
                return Unit
            }
        }
    }
}
