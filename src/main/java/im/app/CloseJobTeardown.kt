/*
 * Stops one account's presentation services when its session closes; the close path runs this on
 * the main thread. The audio player and view models go first. The call and meeting managers then
 * each follow one order: end the activity, reset the exposed state, cancel the scope, then close
 * the matching float. An active location share is stopped locally and left remotely before its
 * board is emptied and its scope cancelled.
 */
package im.app

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelStore
import im.app.call.OverlayFloat
import im.core.model.ImLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Tears down one account's presentation services on main: clears ViewModels,
 * stops the call, meeting and location-share managers, and clears the
 * UI-facing call/meeting state.
 */
internal fun AccountSession.tearDownServices() {
    graph.audioPlayer.stop()

    // Clearing the stores lets each ViewModel's onCleared() cancel its jobs.
    try {
        // Copying first empties the shared collection before any store's clear runs, so the loop
        // never walks a collection that is changing.
        val stores = viewModelStores.stores.toList()
        viewModelStores.stores.clear()
        stores.forEach { (it as ViewModelStore).clear() }
    } catch (e: Exception) {
        ImLog.sink.log('W', "AccountSession", "clear view models failed", e)
    }

    // Hang up and reset the exposed state before cancelling the scope, so observers see no call
    // and minimized false.
    calls.hangup(null)
    calls.closer?.cancel()
    calls._state.value = null
    calls._minimized.value = false
    calls.scope.cancel()
    callFloat.overlay.close()
    callFloat.scope.cancel()

    // The observer is removed only when watching is set, and runCatching keeps a failure from
    // halting the rest of teardown.
    if (meetings.watching) {
        runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(meetings.foregroundObserver) }
    }
    meetings.abandonRequest()
    meetings.leave()
    meetings._state.value = null
    meetings._minimized.value = false
    meetings.scope.cancel()
    meetingFloat.overlay.close()
    meetingFloat.scope.cancel()

    // Stop and leave any active location share before dropping the board.
    val active = locationShares._active.value
    // The snapshot keeps the share id for leaveRemote after stopLocal has run.
    if (active != null) {
        locationShares.stopLocal(null)
        locationShares.leaveRemote(active.share.shareId)
    }
    if (locationShares.watching) {
        runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(locationShares.foregroundObserver) }
    }
    locationShares._board.value = emptyMap()
    locationShares.scope.cancel()
}
