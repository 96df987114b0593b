/*
 * Lays out the meeting members sheet at a fixed height: a header with the joined count and an
 * invite button, a search field, the sectioned member list and, for hosts only, a row of
 * meeting-wide controls. Member lists are recomputed from ui.meeting through MeetingRules on every
 * recomposition, and the trimmed query goes to MembersListContent. The sheet keeps no state of its
 * own: query, actionFor, muteAll and settings are MutableStates owned by the caller, which this
 * class only reads or sets.
 */
package im.app.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingManager.Ui
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryButtonRow
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.MeetingRules
import im.core.protocol.MeetingMember

/**
 * 会议成员面板：申请中 / 会议中 / 等待加入列表，可搜索、邀请；主持人可管理成员、全员静音与打开设置。
 */
internal class MeetingMembersSheetContent(
    private val ui: Ui,
    private val host: Boolean,
    private val height: Float,
    private val query: MutableState<String>,
    private val selfTenant: Long,
    private val colors: ImColors,
    private val meetings: MeetingManager,
    private val openUser: (Long?) -> Unit,
    private val onInvite: () -> Unit,
    private val actionFor: MutableState<MeetingMember?>,
    private val muteAll: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
)  {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val meeting = ui.meeting
        val selfId = ui.selfId
        // Joined members come ordered relative to selfId; requests are fetched only for hosts, so
        // non-hosts never get the request section.
        val joined = MeetingRules.ordered(meeting, selfId)
        val waiting = MeetingRules.waiting(meeting)
        val requesting = if (host) MeetingRules.requesting(meeting) else emptyList()
        // Because of the trim, a whitespace-only query filters nothing, while the search field
        // still shows the raw text.
        val q = query.value.trim()
        Column(
            Modifier.fillMaxWidth().height(height.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
                // This 48dp spacer mirrors the 48dp invite box so the title stays centred across
                // the row.
                Spacer(Modifier.width(48.dp))
                // The header count is the whole joined list and ignores the search query.
                Text(
                    text = "成员（${joined.size}）",
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    style = ImType.head,
                    textAlign = TextAlign.Center,
                )
                Box(
                    Modifier.size(48.dp).clickable(onClickLabel = "邀请", onClick = onInvite),
                    contentAlignment = Alignment.Center,
                ) {
                    ImIcon(R.drawable.ic_person_add, colors.text, 22.dp)
                }
            }
            Divider()
            SearchField(query.value, { query.value = it }, "搜索成员", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            // The list takes the remaining height through weight, which keeps the host button row
            // pinned at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f),
                content = MembersListContent(
                    requesting, joined, waiting, q, ui, selfTenant, openUser, colors, meetings,
                    host, actionFor
                ),
            )
            if (host) {
                Divider()
                // Mute-all only raises the muteAll flag for the caller to act on, while unmute-all
                // calls the manager at once; settings raises its own flag.
                SecondaryButtonRow(
                    listOf(
                        "全员静音" to { muteAll.value = true },
                        "解除全员静音" to { meetings.unmuteAll() },
                        "设置" to { settings.value = true },
                    ),
                    List(3) { 0.dp },
                    Modifier.heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                    0.dp,
                    40.dp,
                )
            }
        }
    }

    companion object {

        /**
         * 按名称子串（忽略大小写）匹配；查询为空时不过滤。
         */
        internal fun match(q: String, m: MeetingMember): Boolean {
            // With query an, Anna and DANA match but Bob does not; the caller trims first, so
            // leading spaces never stop a match.
            return q.isEmpty() || m.name.contains(q, ignoreCase = true)
        }
    }
}
