/*
 * Gives a no-argument callback that writes one value into a single MutableState. classId picks
 * that value: an increment, true, false, 0L, null, or a fixed tag string such as "name" or
 * "delete".
 */
package im.app.ui.org

import androidx.compose.runtime.MutableState

class OrgTreeScreenLambda9(val state: MutableState<Any?>, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            // The value is read as any Number but always stored back as Int, e.g. a stored 2
            // becomes 3.
            0 -> state.value = (state.value as Number).toInt() + 1
            1 -> state.value = true
            2 -> state.value = true
            3 -> state.value = null
            4 -> state.value = null
            // This stores a Long zero rather than an Int 0.
            5 -> state.value = 0L
            6 -> state.value = null
            7 -> state.value = null
            8 -> state.value = null
            9 -> state.value = null
            10 -> state.value = null
            11 -> state.value = null
            12 -> state.value = null
            13 -> state.value = "name"
            14 -> state.value = "phone"
            15 -> state.value = "password"
            16 -> state.value = "password"
            17 -> state.value = null
            18 -> state.value = null
            19 -> state.value = "delete"
            20 -> state.value = null
            21 -> state.value = null
            22 -> state.value = null
            23 -> state.value = null
            24 -> state.value = null
            25 -> state.value = "name"
            26 -> state.value = false
            27 -> state.value = "request"
            28 -> state.value = null
            else -> state.value = "block"
        }
        return Unit
    }
}
