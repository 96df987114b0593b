/*
 * Wraps a trailing composable as a RowScope extension, so it can only be invoked inside a row.
 */
package im.app.ui.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class PersonRowTrailing(private val trailing: @Composable () -> Unit) {
    @Composable
    operator fun RowScope.invoke() {
        trailing()
    }
}
