/*
 * Both kinds run the same steps. First the menu's show state is set to false, so the menu closes
 * even when the guard refuses. Then the system picker is launched with the all-types filter, but
 * only if the guard permits the "picker:drive" key at the current elapsedRealtime. That clock does
 * not move when the wall clock is changed.
 */
package im.app.ui.drive

import android.os.SystemClock

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import im.app.ui.components.guard

/** Closes the menu and, if the rate guard allows it, opens the system picker for any file type. */
class DrivePickerLaunch(
    private val showState: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, *>,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                showState.value = false
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:drive")) {
                    launcher.launch(arrayOf("*/*"))
                }
            }
            else -> {
                showState.value = false
                if (guard.allow(SystemClock.elapsedRealtime(), "picker:drive")) {
                    launcher.launch(arrayOf("*/*"))
                }
            }
        }
    }
}
