@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Packs several small callbacks behind one Function1, with kind fixing the behaviour at
 * construction. Most branches clear a MutableState and forward the argument to the wrapped
 * function. One branch stores a transformed string into the state, and one adds a lazy list of
 * members. Casts follow kind, so a mismatched argument or state type fails with ClassCastException
 * only when invoked.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.AccountSessionLambda7
import im.app.ui.components.ROW_HEIGHT
import im.core.presentation.CardUi
import im.core.presentation.MenuAction

// kind selects which callback this instance performs.
class ChatInputCallback(
    private val `function`: Function1<*, *>?,
    private val state: MutableState<*>,
    private val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * The secondary constructor always selects kind 5, the list-building branch, and takes the
     * state first.
     */
    constructor(
        state: MutableState<*>,
        function: Function1<*, *>?,
    ) : this(function, state, 5)

    override fun invoke(value: Any?): Any? {
        return when(kind) {
            // The state is cleared before the callback runs, so the callback already sees it null.
            // A null function only clears the state.
            0 -> {
                val event = value as String
                (state as MutableState<Any?>).value = null
                (`function` as Function1<String, Unit>?)?.invoke(event)
                Unit
            }
            1 -> {
                val event = value as String
                (state as MutableState<Any?>).value = null
                (`function` as Function1<String, Unit>?)?.invoke(event)
                Unit
            }
            2 -> {
                // Here the function is cast as non-null, so a null function throws after the state
                // has already been cleared.
                val action = value as MenuAction
                (state as MutableState<Any?>).value = null
                (`function` as Function1<MenuAction, Unit>).invoke(action)
                Unit
            }
            3 -> {
                val action = value as MenuAction
                (state as MutableState<Any?>).value = null
                (`function` as Function1<MenuAction, Unit>).invoke(action)
                Unit
            }
            4 -> {
                val input = value as String
                val result = (`function` as Function1<String, String>).invoke(input)
                val rowHeight = ROW_HEIGHT
                (state as MutableState<Any?>).value = result
                Unit
            }
            5 -> {
                // The state must hold a List, and size, keys and content types are all taken from
                // that one list.
                val listScope = value as LazyListScope
                val members = state.value as List<*>
                val keySelector = AccountSessionLambda7(20)
                val size = members.size
                val itemKey = ChatItemsDefault2(keySelector, members, 23)
                val itemContentType = ChatItemsDefault4(members, 23)
                val itemContent = HistoryMembersItemContent(members as List<Any>, `function` as (Any) -> Unit, state, 1)
                listScope.items(size, itemKey, itemContentType) { index -> with(itemContent) { Content(index) } }
                Unit
            }
            else -> {
                // The remaining kinds wrap the text with CardUi.phoneInput and pass it on. Only
                // then do they clear the state, the reverse order of the earlier branches.
                val input = value as String
                (`function` as Function1<Any?, Unit>).invoke(CardUi.phoneInput(input))
                (state as MutableState<Any?>).value = null
                Unit
            }
        }
    }
}
