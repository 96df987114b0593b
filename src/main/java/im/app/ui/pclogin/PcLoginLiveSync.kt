/*
 * One-way copy between two Compose states holding login sessions.
 */
package im.app.ui.pclogin

import androidx.compose.runtime.MutableState
import im.core.model.LoginSession

/**
 * Copies the live session into the screen's rendered copy whenever one is
 * present; a missing live session keeps the last shown one.
 */
internal suspend fun syncLiveSession(
    live: MutableState<LoginSession?>,
    shown: MutableState<LoginSession?>,
) {
    // Nulls are never written, so shown is never cleared here.
    live.value?.let { shown.value = it }
}
