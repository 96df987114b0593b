/*
 * While feed is pending, calls home every two seconds and publishes suggestions after each
 * attempt.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantHome
import kotlinx.coroutines.delay

// Polls the home endpoint until suggestions arrive or six attempts have failed
internal suspend fun AssistantViewModel.applySuggestions() {
        while (feed.pending && feed.polls < 6) {
            delay(2_000)
            val home: AssistantHome? = runCatching { api.home() }.getOrNull()
            if (home == null) {
                // Only failed calls advance polls; after a successful call the loop continues only
                // while feed.pending stays true.
                feed.polls += 1
                if (feed.polls >= 6) feed.pending = false
            } else {
                feed.apply(home, true)
            }
            publishSuggestions()
        }
}
