/*
 * Captures one department row's arguments and replays them into `DeptPickRow`. The tap callback, the
 * selected and enabled flags and the query pass through untouched, so any change in row behaviour
 * belongs in `DeptPickRow`.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.core.presentation.OrgPick

/**
 * 重组时用相同参数再次调用 DeptPickRow。
 */
internal class OrgDeptRowLambda(
    private val entry: OrgPick.DeptEntry,
    private val selected: Boolean,
    private val showCheck: Boolean,
    private val onTap: () -> Unit,
    private val onLongTap: () -> Unit,
    private val enabled: Boolean,
    private val query: String,
)  {
    @Composable operator fun invoke() {
        DeptPickRow(
            dept = entry,
            selected = selected,
            onClick = onTap,
            enabled = enabled,
            highlight = query,
        )
    }
}
