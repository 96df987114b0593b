/*
 * Two small text composables for grant lists, a role label and a section caption, with colours
 * from the passed ImColors and styles from ImType.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType

/** Secondary role name next to a subject. */
@Composable
fun RowScope.RoleText(roleName: String, colors: ImColors) {
    // The RowScope receiver means this can only be called inside a Row. No modifier is applied, so
    // the caller sets the spacing.
    Text(roleName, color = colors.text2, style = ImType.meta)
}

/** Caption line inside a section. */
@Composable
fun ColumnScope.SectionCaption(text: String, colors: ImColors) {
    // The horizontal inset uses the shared PAGE_GUTTER, with 12dp above and below.
    Text(text, color = colors.text3, style = ImType.caption,
        modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp))
}
