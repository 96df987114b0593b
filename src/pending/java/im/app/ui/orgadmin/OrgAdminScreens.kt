package im.app.ui.orgadmin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import im.app.ui.components.ImTag

/** Trailing row content marking the signed-in user's own entry. */
internal val SelfTag: @Composable RowScope.() -> Unit = { ImTag("\u6211") }
