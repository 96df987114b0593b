/*
 * Renders a single non-row item chosen by classId. 0 is the friend-list empty state, 1 is a month
 * header whose text comes from `query`, 2 is a search miss with the search-off icon, and any other
 * value is a search miss with the person icon.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import com.jk.im.R
import im.app.ui.components.InlineEmpty

/** 列表单个 item 的内容(空态提示或月份标题),按 classId 分发。 */
        internal class FriendListItemLambda(
            val query: String,
            val classId: Int,
        ) {
    @Composable
    operator fun invoke(scope: Any) {
        when (classId) {
            // With no query the list is truly empty. Otherwise a search matched nothing, so the
            // query is quoted: "li" shows 没有找到「li」.
            0 -> if (query.isEmpty()) {
                InlineEmpty(
                    text = "还没有好友",
                    icon = R.drawable.ic_person_search,
                )
            } else {
                InlineEmpty(
                    text = "没有找到「$query」",
                    icon = R.drawable.ic_person_search,
                )
            }

            // Here `query` carries the header label, not a search term.
            1 -> MonthHeader(query)

            2 -> InlineEmpty(
                text = "没有找到「$query」",
                icon = R.drawable.ic_search_off,
            )

            else -> InlineEmpty(
                text = "没有找到「$query」",
                icon = R.drawable.ic_person_search,
            )
        }
    }
}
