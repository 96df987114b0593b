/*
 * Wraps a NavHostController as a no-argument callback that pops its back stack; every classId
 * value, listed or not, reaches the same popBackStack call.
 */
package im.app

import androidx.navigation.NavHostController

class PopBackStackLambda(
    private val controller: NavHostController,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> controller.popBackStack()
            1 -> controller.popBackStack()
            2 -> controller.popBackStack()
            3 -> controller.popBackStack()
            4 -> controller.popBackStack()
            5 -> controller.popBackStack()
            else -> controller.popBackStack()
        }
    }
}
