package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.core.presentation.LoginMode

/**
 * Sets the given state to a fixed value chosen by [classId]; a few kinds
 * increment a counter or toggle the login mode instead.
 */
class StateSetterLambda(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function0<Unit> {

    /**
     * Only case 21 reads the current value; every other case overwrites it without looking.
     */
    override fun invoke() {
        // Several ids write the same value: for example, 1, 3 and 25 all write false. Callers
        // depend only on the value each id writes. An id outside 0 to 28 falls to else and writes
        // true.
        when (classId) {
            0 -> state.value = null
            1 -> state.value = false
            2 -> state.value = true
            3 -> state.value = false
            4 -> state.value = null
            5 -> state.value = true
            6 -> state.value = true
            7 -> state.value = null
            8 -> state.value = null
            9 -> state.value = null
            10 -> state.value = null
            11 -> state.value = null
            12 -> state.value = null
            13 -> state.value = null
            14 -> state.value = "clear"
            15 -> state.value = "dissolve"
            16 -> state.value = "leave"
            17 -> state.value = null
            18 -> state.value = null
            19 -> state.value = "name"
            20 -> state.value = "nickname"
            // Increments a counter, so 4 becomes 5. The cast throws if the state holds null or a
            // non-Int value, so this id needs a state seeded with an Int.
            21 -> state.value = (state.value as Int) + 1
            22 -> state.value = true
            23 -> state.value = null
            24 -> state.value = true
            25 -> state.value = false
            26 -> state.value = null
            27 -> state.value = null
            // Toggles between the two modes. Only SMS becomes PASSWORD; PASSWORD, null or any
            // other value becomes SMS.
            28 -> state.value = if (state.value == LoginMode.SMS) LoginMode.PASSWORD else LoginMode.SMS
            else -> state.value = true
        }
    }
}
