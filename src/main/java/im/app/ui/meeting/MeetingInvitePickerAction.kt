/*
 * Waits for the member picker result, then passes its users to onDone, or null when the result is
 * null.
 */
package im.app.ui.meeting

import im.app.ui.container.OrgMemberPickRequest

class MeetingInvitePickerAction(
    private val onDone: (List<*>?) -> Unit,
    private val req: OrgMemberPickRequest,
) {
    suspend fun run() {
        val sel = req.result.await()
        onDone(sel?.users)
    }
}
