/*
 * Builds a back action that unwinds to calendar, else home.
 */
package im.app

import androidx.navigation.NavHostController

// Pops back to the calendar route, or to home when calendar is not on the back stack.
internal fun calendarBack(nav: NavHostController): () -> Unit = {
    if (!nav.popBackStack("calendar", inclusive = false)) {
        // With inclusive false, home stays on top.
        nav.popBackStack("home", inclusive = false)
    }
}
