/*
 * Many callbacks share this class and differ only by classId. Each one writes to the
 * MutableIntState given at construction, and because that is Compose snapshot state, every write
 * recomposes whatever reads it.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableIntState

// Bumps a counter state by one; case 3 resets it to -1 instead.
class PrivacyScreensLambda1(private val classId: Int, private val state: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Only classId 3 differs from the rest; once it writes -1, a later increment from another
        // instance on the same state brings the value back to 0.
        when (classId) {
            // Kotlin Int arithmetic is unchecked, so incrementing Int.MAX_VALUE wraps to
            // Int.MIN_VALUE.
            0 -> state.intValue++
            1 -> state.intValue++
            2 -> state.intValue++
            3 -> state.intValue = -1
            // Explicit addition has the same effect as the increment branches, so 4 becomes 5.
            4 -> state.intValue = state.intValue + 1
            5 -> state.intValue = state.intValue + 1
            6 -> state.intValue = state.intValue + 1
            7 -> state.intValue++
            8 -> state.intValue++
            9 -> state.intValue++
            10 -> state.intValue++
            11 -> state.intValue = state.intValue + 1
            12 -> state.intValue = state.intValue + 1
            13 -> state.intValue++
            14 -> state.intValue++
            15 -> state.intValue++
            16 -> state.intValue++
            17 -> state.intValue++
            18 -> state.intValue++
            19 -> state.intValue++
            20 -> state.intValue++
            21 -> state.intValue++
            22 -> state.intValue++
            23 -> state.intValue++
            24 -> state.intValue++
            25 -> state.intValue++
            26 -> state.intValue++
            27 -> state.intValue++
            else -> state.intValue++
        }
    }
}
