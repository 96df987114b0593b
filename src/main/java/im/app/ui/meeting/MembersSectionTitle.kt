/*
 * Renders a section title with the list size, so three members give 会议中（3）; kind 0 is joined, any
 * other value waiting.
 */
package im.app.ui.meeting

import androidx.compose.runtime.Composable
import im.core.protocol.MeetingMember

/**
 * 成员列表分组标题：会议中 / 等待加入。
 */
internal class MembersSectionTitle(
    private val items: List<MeetingMember>,
    private val kind: Int,
) {

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> BandTitle("会议中（${items.size}）")
            else -> BandTitle("等待加入（${items.size}）")
        }
    }
}
