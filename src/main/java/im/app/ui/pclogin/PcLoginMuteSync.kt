/*
 * Copies the server mute flag into the switch state, behind a guard for calls still in flight.
 */
package im.app.ui.pclogin

import androidx.compose.runtime.MutableState

/**
 * Follows the server phone-mute flag [serverMute] only while no
 * [applyPhoneMute] call is in flight ([mutePending] zero), so a pending
 * toggle isn't overwritten.
 */
internal suspend fun syncMute(
    mutePending: MutableState<Int>,
    serverMute: MutableState<Boolean>,
    mute: MutableState<Boolean>,
) {
    // As a count, two overlapping toggles give 2, so syncing waits until both have decremented.
    if (mutePending.value == 0) mute.value = serverMute.value
}
