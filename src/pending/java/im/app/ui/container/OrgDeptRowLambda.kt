/*
 * Captures one department row's arguments and replays them into `DeptRow`. The tap and long-tap
 * callbacks, the check and enabled flags and the query pass through untouched, so any change in
 * row behaviour belongs in `DeptRow`.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import coil3.util.DeptRow
import im.core.presentation.OrgPick

/**
 * 重组时用相同参数再次调用 DeptRow。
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
        DeptRow(
            entry = entry,
            selected = selected,
            showCheck = showCheck,
            onTap = onTap,
            onLongTap = onLongTap,
            enabled = enabled,
            query = query,
        )
    }
}
