/*
 * Picks the folder's action control from kind, using one shared state that can hold composable
 * content, null or true.
 */
package im.app.ui.drive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jk.im.R
import im.app.ui.components.IconButton48

@Composable
private fun DriveFolderActions(
    selected: MutableState<Any?>,
    kind: Int,
) {
    when (kind) {
        // For these kinds the state holds the composable content to show.
        1, 2 -> (selected.value as @Composable () -> Unit)()
        // Close resets the shared state to null; the search button below sets it to true instead.
        0 -> IconButton48(R.drawable.ic_close, onClick = remember { { selected.value = null } })
        else ->
            IconButton48(
                R.drawable.ic_search,
                onClick = remember(selected) { { selected.value = true } },
            )
    }
}
