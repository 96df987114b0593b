/*
 * Title-bar buttons for the chat files screen. One toggles selection mode and empties the
 * selection. The other opens the menu and is shown only while a Favorite is set.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jk.im.R
import im.app.ui.components.IconButton48
import im.app.ui.components.TitleBarTextButton
import im.core.model.Favorite

@Composable
fun ChatFilesSelectButton(
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) {
    TitleBarTextButton(
        label = run {
            val b = selecting.value
            if (b) "取消" else "选择"
        },
        onClick = remember {
            {
                // Entering or leaving selection mode always empties the selection, so no earlier
                // picks survive a toggle.
                selecting.value = !selecting.value
                selected.value = emptySet()
            }
        },
    )
}

@Composable
fun ChatFilesMoreButton(
    more: MutableState<Favorite?>,
    menuOpen: MutableState<Boolean>,
) {
    // While more is null the button is not shown at all.
    if (more.value != null) {
        IconButton48(
            R.drawable.ic_more_horiz,
            onClick = remember { { menuOpen.value = true } },
        )
    }
}
