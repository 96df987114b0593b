/*
 * Fills the members LazyColumn with up to three sections: raise-hand requests, joined members and
 * waiting members. Each section gets a title item, then rows filtered by
 * MeetingMembersSheetContent.match against a query the caller has already trimmed. Request rows
 * carry reject and accept buttons that call the manager directly. Joined and waiting rows are
 * delegated to MemberItemContent, which chooses between storing the member in actionFor and
 * opening the user.
 */
package im.app.ui.meeting

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingManager.Ui
import im.app.ui.theme.ImColors
import im.core.protocol.MeetingMember

/**
 * 成员列表：申请中 / 会议中 / 等待加入，按查询过滤。
 */
internal class MembersListContent(
    private val requesting: List<MeetingMember>,
    private val joined: List<MeetingMember>,
    private val waiting: List<MeetingMember>,
    private val query: String,
    private val ui: Ui,
    private val selfTenant: Long,
    private val openUser: (Long?) -> Unit,
    private val colors: ImColors,
    private val meetings: MeetingManager,
    private val host: Boolean,
    private val actionFor: MutableState<MeetingMember?>,
) : Function1<LazyListScope, Unit> {

    override fun invoke(content: LazyListScope) {
        // The request section is left out entirely when the list is empty; the caller passes an
        // empty list to non-hosts, so only hosts see it.
        if (requesting.isNotEmpty()) {
            content.item(key = "requesting-title") {
                // The title counts every request, not only the rows left after filtering, so 3
                // requests with one match still shows 3.
                BandTitle("举手申请（${requesting.size}）")
            }
            val shownRequesting = requesting.filter { q -> MeetingMembersSheetContent.match(query, q) }
            // Keys carry a section prefix so the same userId in two sections stays unique within
            // the LazyColumn.
            content.items(shownRequesting.size, key = { "requesting-${shownRequesting[it].userId}" }) { rowIndex ->
                val member = shownRequesting[rowIndex]
                MemberRow(
                    ui,
                    member,
                    selfTenant,
                    {
                        Row {
                            TextButton(onClick = HandleRequestAction(meetings, member, false)) {
                                Text("拒绝", color = colors.text)
                            }
                            TextButton(onClick = HandleRequestAction(meetings, member, true)) {
                                Text("同意", color = colors.text)
                            }
                        }
                    },
                    { openUser(member.userId) },
                )
            }
        }
        // The joined title is always shown, even when no member matches the query.
        content.item(key = "joined-title") {
            MembersSectionTitle(joined, 0)()
        }
        val shownJoined = joined.filter { q -> MeetingMembersSheetContent.match(query, q) }
        content.items(shownJoined.size, key = { "joined-${shownJoined[it].userId}" }) { rowIndex ->
            MemberItemContent(shownJoined, ui, selfTenant, host, openUser, colors, actionFor, 0).invoke(rowIndex)
        }
        if (waiting.isNotEmpty()) {
            content.item(key = "waiting-title") {
                MembersSectionTitle(waiting, 1)()
            }
            val shownWaiting = waiting.filter { q -> MeetingMembersSheetContent.match(query, q) }
            content.items(shownWaiting.size, key = { "waiting-${shownWaiting[it].userId}" }) { rowIndex ->
                MemberItemContent(shownWaiting, ui, selfTenant, host, openUser, colors, actionFor, 1).invoke(rowIndex)
            }
        }
    }
}
