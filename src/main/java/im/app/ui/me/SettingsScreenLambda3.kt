/*
 * One class stands in for many zero-argument lambdas of the settings screen, chosen by kind: kind
 * 0 clears the crash log, kinds 1 to 23 build the initial holder for a remembered state, and kinds
 * 24 to 28 show the same network-unavailable toast.
 */
package im.app.ui.me

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import im.app.CrashLog
import im.app.ui.components.Toasts

// Depending on kind, either creates the initial value holder of a remembered state or runs a small action.
class SettingsScreenLambda3(private val kind: Int) : Function0<Any> {
    override operator fun invoke(): Any {
        // The result is typed Any, so each caller must cast it to the holder its kind produces;
        // for example, kind 2 gives a MutableLongState, and kind 17 gives a boxed
        // MutableState<Int> rather than an int state.
        return when (kind) {
            // Action kinds return Unit because the function must still produce a value.
            0 -> { CrashLog.clear(); Unit }
            1 -> mutableStateOf(false)
            2 -> mutableLongStateOf(0L)
            3 -> mutableIntStateOf(0)
            4 -> mutableStateOf("")
            5 -> mutableStateOf("")
            6 -> mutableStateOf(null)
            7 -> mutableStateOf(null)
            8 -> mutableStateOf(false)
            9 -> mutableStateOf("")
            10 -> mutableStateOf(false)
            11 -> mutableStateOf(null)
            12 -> mutableStateOf("")
            13 -> mutableStateOf("")
            14 -> mutableStateOf("")
            15 -> mutableStateOf(false)
            16 -> mutableLongStateOf(0L)
            17 -> mutableStateOf(0)
            18 -> mutableStateOf("")
            19 -> mutableStateOf("")
            20 -> mutableStateOf("")
            21 -> mutableStateOf("")
            22 -> mutableLongStateOf(0L)
            23 -> mutableStateOf(0)
            24 -> { Toasts.show("网络不可用，请稍后再试"); Unit }
            25 -> { Toasts.show("网络不可用，请稍后再试"); Unit }
            26 -> { Toasts.show("网络不可用，请稍后再试"); Unit }
            27 -> { Toasts.show("网络不可用，请稍后再试"); Unit }
            28 -> { Toasts.show("网络不可用，请稍后再试"); Unit }
            else -> mutableStateOf(false)
        }
    }
}
