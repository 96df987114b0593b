/*
 * Draws one control of the album page picked by classId, and all of them read and write the same
 * untyped state. Each branch expects its own value type in that state: true for the camera cell
 * and the more button, a Range for the check rows, a Boolean for the switch and a String for the
 * search field. Since the branches cast the value directly, a state holding another type throws
 * ClassCastException.
 */
package im.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jk.im.R
import im.app.ui.components.IconButton48
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SearchField
import im.app.ui.components.SwitchRow
import im.app.ui.migrate.CheckRow
import im.app.ui.migrate.Range
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AlbumPageSlot(
    cameraState: MutableState<Any?>,
    classId: Int,
) {
    when (classId) {
        0 -> { // 0
            CameraCell(onClick = remember { { cameraState.value = true } })
        }

        // Exactly one row shows as checked, the one equal to the stored Range, and tapping a row
        // stores it. Keying remember on the ordinal keeps one stable lambda for each entry.
        1 -> { // 1
            // The last row is drawn without a trailing divider
            Range.entries.forEachIndexed { i, r -> CheckRow(r.label, cameraState.value as Range == r, i < Range.entries.size - 1, remember(r.ordinal) { { cameraState.value = r } }) }
        }

        2 -> { // 2
            // The switch writes its new value straight back, so the shown state and the stored
            // Boolean stay the same.
            SwitchRow("包含图片、视频、语音和文件", cameraState.value as Boolean, false, remember { { v: Boolean -> cameraState.value = v } })
        }

        3 -> { // 3
            IconButton48(icon = R.drawable.ic_more_horiz, onClick = remember { { cameraState.value = true } })
        }

        else -> {
            // The lambda is keyed on the state object, so a different state gets a new lambda.
            SearchField(query = cameraState.value as String, onQueryChange = remember(cameraState) { { v: String -> cameraState.value = v } }, placeholder = "搜索应用", modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        }
    }
}
