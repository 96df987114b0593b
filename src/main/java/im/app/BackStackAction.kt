/*
 * Performs a back navigation on the controller, with classId choosing how; any classId other than
 * 0 and 9 pops one entry.
 */
package im.app

import androidx.navigation.NavHostController

internal class BackStackAction(
    private val controller: NavHostController,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                // Pop everything from the first assistant entry upwards.
                val backStack = controller.currentBackStack.value
                val index = backStack.indexOfFirst { entry ->
                    entry.destination.route?.startsWith("assistant") == true
                }
                if (index >= 0) {
                    // The back stack is captured before popping, so the count stays fixed. For
                    // example, with 5 entries and the first assistant entry at index 2, three pops
                    // are made; with no match, nothing is popped.
                    repeat(backStack.size - index) { controller.popBackStack() }
                }
            }
            9 -> {
                // Ask the feedback list to reload before returning to it.
                controller.previousBackStackEntry
                    ?.takeIf { entry -> entry.destination.route == "me/feedback-list" }
                    ?.savedStateHandle
                    ?.set("feedback_refresh", true)
                // The flag is set before popping, while the feedback list is still the previous
                // entry rather than the current one.
                controller.popBackStack()
            }
            else -> controller.popBackStack()
        }
    }
}
