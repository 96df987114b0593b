/*
 * Holds three small callback objects, each capturing its inputs when it is built and sharing no
 * state with the others. The float callback rewrites the updater's state with new download
 * progress, but only while that same manifest is still downloading. The effect callback optionally
 * acquires a proximity screen-off wake lock tied to a lifecycle and releases it when the effect is
 * disposed. The offset callback dismisses a bottom sheet, but only when both of its captured
 * conditions are true.
 */
package im.app.call

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.LifecycleRegistry
import im.app.ui.components.ImBottomSheetScope
import im.app.update.AppUpdater
import im.core.presentation.UpdateManifest
import kotlinx.coroutines.flow.update

/** Download progress callback: updates the progress only while this manifest is still the one downloading. */
private class CallActivityLambda(val updater: AppUpdater, val manifest: UpdateManifest, val downloadFlag: Boolean) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // update retries the lambda if another writer changes the state at the same time, so the
        // check below always sees the latest value.
        updater._state.update { state ->
            if (state is AppUpdater.State.Downloading && state.manifest == manifest) {
                AppUpdater.State.Downloading(manifest, downloadFlag, progress)
            } else {
                state
            }
        }
    }
}

@SuppressLint("WakelockTimeout")
private class ProximityEffectLambda(val acquire: Boolean, val context: Context, val lifecycle: LifecycleRegistry) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        // When acquire is false no holder exists and onDispose has nothing to release.
        val holder = if (acquire) {
            // takeIf yields null on devices without this wake lock level, so the whole chain below
            // becomes null and nothing is held.
            val pm = context.getSystemService(PowerManager::class.java)?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            // Without reference counting, a single release undoes any number of acquires.
            val wl = pm?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "im:call-proximity")
                ?.apply { setReferenceCounted(false) }
            // The holder is added as an observer of the lifecycle and keeps a reference to it.
            wl?.let { ProximityHold(it).also { h -> h.lifecycle = lifecycle.also { lc -> lc.addObserver(h) } } }
        } else null
        // Runs when the effect leaves composition or its keys change.
        return p1.onDispose { holder?.release() }
    }
}

/** Dismisses the sheet on a gesture while closing is enabled and the sheet is visible. */
private class CallActivityLambda2(private val closing: Boolean, private val sheet: ImBottomSheetScope, private val visible: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(p1: Offset) {
        if (closing && visible.value) sheet.dismiss()
    }

}
