/*
 * Adds a fixed 24 dp blank spacer, used as the item after the folder's rows.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DriveEmptyItem() {
    Spacer(Modifier.height(24.dp))
}
