/*
 * Captures one department row's arguments and replays them into `DeptNavRow`, as `DeptPickRow` does.
 * The tap callback and the selected, check and enabled flags pass through untouched; no row takes
 * the long-tap callback or the query.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import im.core.presentation.OrgPick

/**
 * 重组时用相同参数再次调用 DeptNavRow。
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
        // DeptPickRow's row with the check shown only when showCheck asks for it.
        DeptNavRow(entry, showCheck, selected, enabled, onTap) { if (enabled) onTap() }
    }
}
