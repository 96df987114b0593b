/*
 * Updates a captured Boolean flag and int counter together in one of several fixed ways chosen by
 * classId. Ids 0, 2 and 3 clear the flag and increment the counter. Id 1 sets the flag and resets
 * the counter to 0. Id 4 sets the counter to -1 and sets the flag. Ids 5, 6 and any higher id set
 * the flag and increment the counter.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import kotlin.Unit

internal class ViewerVideoLambda4(
    private val flag: MutableState<Boolean>,
    private val counter: MutableIntState,
    private val classId: Int
) : () -> Any? {
    /**
     * The two-argument constructor always selects classId 4, the counter -1 behaviour.
     */
    constructor(
        flag: MutableState<Boolean>,
        counter: MutableIntState
    ) : this(flag, counter, 4)

    override fun invoke(): Any? {
        return when (classId) {
            0 -> { flag.value = false; counter.intValue += 1; Unit }
            1 -> { flag.value = true; counter.intValue = 0; Unit }
            2 -> { flag.value = false; counter.intValue += 1; Unit }
            3 -> { flag.value = false; counter.intValue += 1; Unit }
            4 -> { counter.intValue = -1; flag.value = true; Unit }
            5 -> { flag.value = true; counter.intValue += 1; Unit }
            6 -> { flag.value = true; counter.intValue = counter.intValue + 1; Unit }
            else -> { flag.value = true; counter.intValue = counter.intValue + 1; Unit }
        }
    }
}
