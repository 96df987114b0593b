/*
 * Many small UI callbacks share this class, and each writes one fixed value or a toggle into the
 * MutableState it holds, chosen by classId.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

class PrivacyScreensLambda3(private val classId: Int, private val state: MutableState<Any?>) : () -> Any {
    override fun invoke(): Any {
        when (classId) {
            // Writing null clears the state, so readers must handle an absent value.
            0 -> state.value = null
            1 -> state.value = true
            2 -> state.value = false
            3 -> state.value = false
            4 -> state.value = false
            5 -> state.value = false
            6 -> state.value = false
            7 -> state.value = true
            8 -> state.value = true
            9 -> state.value = false
            10 -> state.value = true
            11 -> state.value = false
            // These branches store fixed label strings rather than flags, so the state holds a
            // String after they run.
            12 -> state.value = "清理缓存"
            13 -> state.value = "清理子程序数据"
            14 -> state.value = null
            15 -> state.value = true
            16 -> state.value = null
            // Flips a Boolean; a null or non-Boolean value fails the cast and throws
            // ClassCastException.
            17 -> state.value = !(state.value as Boolean)
            18 -> state.value = false
            19 -> state.value = false
            20 -> state.value = "custom"
            21 -> state.value = false
            22 -> state.value = true
            23 -> state.value = false
            24 -> state.value = true
            // Runs the stored callback and reports the event as handled.
            25 -> { (state.value as () -> Any?).invoke(); return true }
            26 -> state.value = !(state.value as Boolean)
            27 -> state.value = true
            else -> state.value = true
        }
        // Every branch except 25 returns Unit, so a caller receives true only from that branch.
        return Unit
    }
}
