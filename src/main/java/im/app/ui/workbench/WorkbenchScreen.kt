/*
 * Holds one lazy-list item lambda that adds 16 dp of vertical space.
 */
package im.app.ui.workbench

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The same lambda instance is shared by every place that uses it.
 */
internal val lambda_361956608: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}
