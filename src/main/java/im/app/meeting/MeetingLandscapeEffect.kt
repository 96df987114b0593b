/*
 * Coroutine effect body that passes the captured sharing flag to setLandscapeAllowed each run,
 * ignoring its scope.
 */
package im.app.meeting

import kotlinx.coroutines.CoroutineScope

/** Allows landscape orientation only while sharing. */
private class MeetingLandscapeEffect(
    private val setLandscapeAllowed: (Boolean) -> Unit,
    private val sharing: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setLandscapeAllowed(sharing)
    }
}
