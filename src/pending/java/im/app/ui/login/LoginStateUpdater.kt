/*
 * Three-argument callback that writes its inputs into Compose states and then raises the sent
 * flag.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState

class LoginStateUpdater(
    val textState: MutableState<String>,
    val shadowTextState: MutableState<String>,
    val timeState: ParcelableSnapshotMutableLongState,
    val countState: ParcelableSnapshotMutableIntState,
    val sentState: MutableState<Boolean>,
) : (String, Long, Int) -> Unit {
    override fun invoke(to: String, time: Long, count: Int) {
        textState.value = to
        shadowTextState.value = to
        timeState.longValue = time
        countState.intValue = count
        // Raised only after the other four states are written, so both text states already hold
        // the same value by then.
        sentState.value = true
    }
}
