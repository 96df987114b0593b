/*
 * Binds a back action to one back stack entry and pops the controller only while that entry is
 * current, so later calls do nothing.
 */
package im.app

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PopBackStackIfCurrent(
    private val controller: NavHostController,
    private val entry: NavBackStackEntry,
) : () -> Unit {
    override fun invoke() {
        // Only pops while this entry is still on top of the back stack.
        if (controller.currentBackStackEntry?.id == entry.id) controller.popBackStack()
    }
}
