/*
 * One workbench app in a list served by MyGroupsItemContent: the app's icon and name, tapping
 * opens it.
 */
package im.app.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.workbench.AppIcon
import im.core.model.WorkbenchApp

/**
 * Draws a row at least 64dp high that calls onClick when tapped anywhere across its width, the
 * gutter included, because clickable comes before padding in the modifier chain.
 */
@Composable
internal fun AppRow(app: WorkbenchApp, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40dp icon comes first, and the 12dp spacer keeps the name clear of it.
        AppIcon(app, 40.dp)
        Spacer(Modifier.width(12.dp))
        // The name is held to one line and a long name ends in an ellipsis, so it never wraps and
        // makes the row taller.
        Text(app.name, color = LocalImColors.current.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
