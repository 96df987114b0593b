/*
 * Three-argument callback that writes its inputs into Compose states and then raises the sent
 * flag.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

class LoginStateUpdater(
    val textState: MutableState<String>,
    val shadowTextState: MutableState<String>,
    val timeState: MutableLongState,
    val countState: MutableIntState,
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
