/*
 * Renders one row of a lazy list, choosing a group, friend, workbench section or workbench app row
 * by a fixed integer kind. Each instance serves as the item lambda: invoke takes the index in p2,
 * casts the entry of items at that index to the kind's model type and wraps openChat in a
 * remembered click handler, while list only decides first or last position.
 */
package im.app.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import im.app.ui.components.RowDivider
import im.app.ui.components.Section
import im.app.ui.components.SectionStyle
import im.app.ui.contacts.FriendRow
import im.core.model.GroupInfo
import im.core.model.WorkbenchApp
import im.core.presentation.FriendIndex
import im.core.presentation.Workbench

/**
 * Item content shared by several indexed lazy lists; [classId] selects which list
 * (groups, friends, workbench sections or workbench apps) is rendered.
 */
internal class MyGroupsItemContent(
    private val classId: Int,
    private val items: List<Any>,
    private val list: List<Any>,
    private val openChat: (Any) -> Unit,
) {

    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        when (classId) {
            0 -> {
                val g = items[p2] as GroupInfo
                val chat = openChat
                // With a five-element list, index 4 equals lastIndex, so only that row is flagged
                // last; the handler is rebuilt only when the callback or group changes.
                GroupRow(g, p2 == list.lastIndex, remember(chat, g) { { chat(g) } })
            }

            1 -> {

                val me = openChat
                val f = items[p2] as FriendIndex.Entry
                // Last is decided by equality with the final element, not by index.
                FriendRow(f, f==list.last(), remember(me, f) { { me(f) } })
            }

            2 -> {
                var vip = openChat
                var b = items[p2] as Workbench.Section
                // Only the section equal to the list's first element gets isFirst.
                Section(
                    title = b.title,
                    first = b == list.first(),
                    style = SectionStyle.FLAT,
                ) {
                    @Suppress("UNCHECKED_CAST")
                    (b.apps as List<WorkbenchApp>).forEach { app -> AppRow(app) { vip(app) } }
                }
            }

            else -> {
                val wp = items[p2] as WorkbenchApp
                AppRow(wp, remember(openChat, wp) { { openChat(wp) } })
                // Divider between apps, none after the last one
                if (p2 < list.lastIndex) RowDivider()
            }
        }
    }
}
