/*
 * Acts as one no-argument callback whose `classId` picks a fixed write to a shared `MutableState`.
 * The write either clears the state to null, sets true or false, adds one to a count, or flips a
 * boolean. Since every case writes the same state, the value type must fit the chosen case.
 */
package im.app.ui.avatar

import androidx.compose.runtime.MutableState

internal class AvatarScreensLambda2(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : () -> kotlin.Unit {
    override fun invoke() {
        when (classId) {
            0 -> state.value = null
            1 -> state.value = null
            // The state must already hold a `Number`, otherwise the cast throws; 0 becomes 1, and
            // the result is stored as an `Int`.
            2 -> state.value = (state.value as Number).toInt() + 1
            3 -> state.value = null
            4 -> state.value = null
            5 -> state.value = (state.value as Number).toInt() + 1
            6 -> state.value = null
            7 -> state.value = true

            // Toggling needs a non-null `Boolean` in the state; a null or any other type fails the
            // cast.
            8 -> {
                val openHidden =
                    state.value as Boolean
                state.value = !openHidden
            }

            9 -> state.value = false
            10 -> state.value = false
            11 -> state.value = false
            12 -> state.value = null
            13 -> state.value = null
            14 -> state.value = null
            15 -> state.value = true
            16 -> state.value = true
            17 -> state.value = false
            18 -> state.value = false
            19 -> state.value = false
            20 -> state.value = true
            21 -> state.value = true
            22 -> state.value = null
            23 -> state.value = false
            24 -> state.value = null
            25 -> state.value = false
            26 -> state.value = true
            27 -> state.value = false
            28 -> state.value = true
            else -> state.value = false
        }
    }
}
