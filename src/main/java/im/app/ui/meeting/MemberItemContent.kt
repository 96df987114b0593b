/*
 * Composes one joined or waiting member row from the filtered list at rowIndex, choosing the
 * trailing label and click handler by kind.
 */
package im.app.ui.meeting

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingManager.Ui
import im.app.ui.theme.ImColors
import im.core.protocol.MeetingMember

/**
 * 成员行：kind 0 为会议中成员，其余为等待加入成员。
 */
internal class MemberItemContent(
    private val items: List<MeetingMember>,
    private val ui: Ui,
    private val selfTenant: Long,
    private val host: Boolean,
    private val openUser: (Long?) -> Unit,
    private val colors: ImColors,
    private val actionFor: MutableState<MeetingMember?>,
    private val kind: Int,
) {

    @Composable
    operator fun invoke(rowIndex: Int) {
        // rowIndex comes from items(shown.size) over this same list, so it always stays within
        // bounds.
        val m = items[rowIndex]
        // Waiting rows always read 等待中 and use MemberRowAction, which lacks MemberTapAction's self
        // check.
        when (kind) {
            0 -> MemberRow(
                ui,
                m,
                selfTenant,
                {
                    // Only the current user's joined row gets the 我 label; other joined rows leave
                    // the trailing slot empty.
                    if (m.userId == ui.selfId) {
                        Text("我", color = colors.text)
                    }
                },
                MemberTapAction(m, ui, host, openUser, actionFor),
            )
            else -> MemberRow(
                ui,
                m,
                selfTenant,
                { Text("等待中", color = colors.text) },
                MemberRowAction(host, m, openUser, actionFor),
            )
        }
    }
}
