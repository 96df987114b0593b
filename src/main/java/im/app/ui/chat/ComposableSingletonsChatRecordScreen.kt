/*
 * One shared lazy-list item lambda that adds a 24 dp vertical gap.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being a top-level value, the same instance is passed each time.
 */
internal val recordSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
