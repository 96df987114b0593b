/*
 * Three top-bar actions for the ID editor. Each one only sets confirm to true, leaving the
 * confirmation and the saving to whatever observes that state.
 */
package im.app.ui.me

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.IconButton48
import im.app.ui.components.TopBarButton

@Composable
internal fun imIdSaveAction(canSave: Boolean, confirm: MutableState<Boolean>) {
    // Always drawn, but disabled when canSave is false.
    TopBarButton(
        label = "保存",
        onClick = { confirm.value = true },
        enabled = canSave,
        modifier = Modifier.padding(end = 12.dp),
    )
}

@Composable
private fun imIdMoreAction(canSave: Boolean, confirm: MutableState<Boolean>) {
    // Drawn only when canSave is true; otherwise nothing is emitted.
    if (canSave) IconButton48(
        icon = R.drawable.ic_more_horiz,
        contentDescription = "更多",
        onClick = { confirm.value = true },
    )
}

@Composable
private fun imIdClearAction(canSave: Boolean, confirm: MutableState<Boolean>) {
    if (canSave) IconButton48(
        icon = R.drawable.ic_more_horiz,
        onClick = { confirm.value = true },
    )
}
