/*
 * One linked organisation in a list of tenant links: its name and how many members it shares, with
 * the divider below every row but the last.
 */
package im.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.TenantLink

/**
 * Draws one row at least 60dp tall. The tenant name takes the free width and is cut with an
 * ellipsis, and the member count sits at the end. The whole column is the click target, including
 * the divider.
 */
@Composable
fun LinkRow(link: TenantLink, isLast: Boolean, onClick: () -> Unit) {
    val colors = LocalImColors.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = PAGE_GUTTER, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(link.tenantName, Modifier.weight(1f), color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count is memberIds.size, so a link holding three ids reads "3人".
            Text("${link.memberIds.size}人", color = colors.text4, style = ImType.caption)
        }
        // Passing isLast as true for the final row leaves no divider under the list.
        if (!isLast) RowDivider()
    }
}
