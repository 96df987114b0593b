/*
 * Checks the host lifecycle and AppProcess before passing a route and its options on to the
 * wrapped controller's navigate.
 */
package im.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

class TapNav(@PublishedApi internal val nav: NavHostController, private val host: LifecycleRegistry) {
    fun open(route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
        // Skipped only while the host is resumed and AppProcess.topResumed reports false for this controller.
        val resumed = host.currentState >= Lifecycle.State.RESUMED
        // While the host is below RESUMED, this check never applies and navigation always
        // proceeds.
        if (!nav.topResumed() && resumed) return
        nav.navigate(route, builder)
    }
}
