/*
 * Supplies a dispose handler for a DisposableEffect. invoke ignores the scope and returns a
 * handler over the shared state array, mapping classId to the handler's second argument: 0 gives
 * 2, 1 gives 1, 2 gives 0, and any other value gives 3.
 */
package im.app.ui.group

import androidx.compose.runtime.DisposableEffectScope

class GroupScreensKtLambda3(
    private val state: BooleanArray,
    private val classId: Int,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any {
        return when (classId) {
            0 -> GroupJoinDisposable(state, 2)
            1 -> GroupJoinDisposable(state, 1)
            2 -> GroupJoinDisposable(state, 0)
            else -> GroupJoinDisposable(state, 3)
        }
    }
}
