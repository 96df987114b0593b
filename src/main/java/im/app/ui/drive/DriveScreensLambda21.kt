/*
 * Clears a menu state, then sends the current selection to the folder picker as a move or copy
 * request.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState

/** Closes the menu and opens the folder picker to move (0) or copy the selected items. */
class DriveScreensLambda21(
    val selected: Set<Long>,
    val nav: DriveNav,
    val state: MutableState<Set<Long>?>,
    val classId: Int,
) : Function0<Unit> {
  public override fun invoke() {
    when (classId) {
      0 -> {
        val ids = selected.toList()
        // The state is cleared before pickFolder runs, so the menu is already closed when the
        // picker opens.
        state.value = null
        nav.pickFolder.invoke("move", ids, "", "")
        return
      }
      else -> {
        // Any classId other than 0 sends "copy".
        val ids = selected.toList()
        state.value = null
        nav.pickFolder.invoke("copy", ids, "", "")
        return
      }
    }
  }
}
