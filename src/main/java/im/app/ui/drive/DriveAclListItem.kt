/*
 * Adds the ACL list's header and empty-state rows to a lazy list. The members flag picks the
 * header title and the empty message with its icon.
 */
package im.app.ui.drive

import androidx.compose.foundation.lazy.LazyListScope
import com.jk.im.R
import im.app.ui.components.BandHeader
import im.app.ui.components.InlineEmpty

internal fun LazyListScope.aclHeaderItem(members: Boolean) {
    item {
        BandHeader(if (members) "成员" else "单独授权")
    }
}

internal fun LazyListScope.aclEmptyItem(members: Boolean) {
    item {
        if (members) InlineEmpty("这里没有下级部门", R.drawable.ic_account_tree)
        else InlineEmpty("这里没有可以选的人", R.drawable.ic_person_search)
    }
}
