/*
 * Holds a MutableState and, when invoked, writes one fixed value into it, picked by classId, so a
 * single class can serve as many no-argument callbacks that set, clear or reset a piece of Compose
 * state.
 */
package im.app.call

import androidx.compose.runtime.MutableState

class StateSetter(
    private val state: MutableState<Any?>,
    /** Selects the value written to [state]. */
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Every branch except 1 overwrites the state without reading it; the values written are
        // false, true, null or 0L, so the state's real type varies by caller.
        when (classId) {
            0 -> {
                state.value = false
            }
            1 -> {
                // Toggle: reads the current value as Boolean and throws if it is null or not a
                // Boolean; false becomes true and true becomes false.
                state.value = !(state.value as Boolean)
            }
            2 -> {
                state.value = true
            }
            3 -> {
                state.value = false
            }
            4 -> {
                // Writes a Long zero (0L), the only value here that is neither Boolean nor null.
                state.value = 0L
            }
            5 -> {
                state.value = null
            }
            6 -> {
                state.value = false
            }
            7 -> {
                state.value = false
            }
            8 -> {
                state.value = true
            }
            9 -> {
                state.value = false
            }
            10 -> {
                state.value = false
            }
            11 -> {
                state.value = true
            }
            12 -> {
                state.value = false
            }
            13 -> {
                state.value = null
            }
            14 -> {
                state.value = true
            }
            15 -> {
                state.value = true
            }
            16 -> {
                state.value = true
            }
            17 -> {
                state.value = true
            }
            18 -> {
                state.value = null
            }
            19 -> {
                state.value = false
            }
            20 -> {
                state.value = true
            }
            21 -> {
                state.value = false
            }
            22 -> {
                state.value = false
            }
            23 -> {
                state.value = true
            }
            24 -> {
                state.value = false
            }
            25 -> {
                state.value = false
            }
            26 -> {
                state.value = null
            }
            27 -> {
                state.value = false
            }
            28 -> {
                state.value = true
            }
            else -> {
                // Any classId above 28 or below 0 writes true.
                state.value = true
            }
        }
    }
}
