/*
 * Re-runs checkNotifications with the screen's context and both Compose states each time the lifecycle
 * owner resumes, so the states are refreshed on every return to the screen; it only acts once
 * added to a lifecycle.
 */
package im.app.ui.me

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Lifecycle observer for the notification settings screen. */
class NotificationSettingsLifecycleObserver(
    /** Context passed on to the check. */
    private val context: Context,
    /** State passed on to the check. */
    private val granted: MutableState<Boolean>,
    /** State passed on to the check. */
    private val bannerVisible: MutableState<Boolean>,
) : LifecycleEventObserver {
    /** Runs the check again whenever the owner resumes. */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_RESUME triggers work, and every other event is ignored; the first resume after
        // start also counts.
        if (event == Lifecycle.Event.ON_RESUME) {
            // The same MutableState instances are passed each time, so any write the check makes
            // reaches every composable reading them.
            checkNotifications(this.context, this.granted, this.bannerVisible)
        }
    }
}
