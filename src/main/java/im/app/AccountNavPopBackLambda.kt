/*
 * Adapts a NavHostController's popBackStack into a no-argument function usable wherever a Unit
 * callback is expected.
 */
package im.app

import androidx.navigation.NavHostController

/** Function0 that pops the back stack of [controller]; every [classId] behaves the same. */
class AccountNavPopBackLambda(
    private val controller: NavHostController,
    private val classId: Int,
) : Function0<Unit> {

    override fun invoke() {
        controller.popBackStack()
    }
}
