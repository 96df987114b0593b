package im.app.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import im.app.ui.components.ImTag

/** PersonRow 里显示的「发起人」标签。 */
public val organizerTag: @Composable RowScope.() -> Unit = {
    ImTag("发起人")
}
