/*
 * Wraps one favorite row's inputs in an object that acts as a composable lambda; invoking it
 * renders FavoriteRow with the stored values.
 */
package im.app.ui.favorite

import im.core.model.WorkbenchApp

import androidx.compose.runtime.Composable
import im.core.model.Favorite

private class FavoriteRowContent(
    private val favorite: Favorite,
    private val now: Long,
    private val last: Boolean,
    private val apps: List<WorkbenchApp>,
    private val name: String,
    private val onOpen: () -> Unit,
    private val onMenu: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so their order must match FavoriteRow's parameter
        // order.
        FavoriteRow(favorite, now, last, apps, name, onOpen, onMenu)
    }
}
