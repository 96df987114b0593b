/*
 * Dispatches on classId so one two-argument function serves many callbacks. Several branches are
 * fold steps over coroutine contexts: they join elements into a string, rebuild a context, or
 * count, find or save ThreadLocalElement entries into a ThreadState. Other branches call
 * composables or map a row to a key. Each branch casts its arguments, so callers must pass the
 * types that branch expects.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.ui.media.GridSkeleton
import im.core.model.WorkbenchApp
import im.data.network.BlockedUser
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.internal.ThreadLocalElement
import kotlinx.coroutines.internal.ThreadState

/** 按 classId 分派的合并二元 lambda。 */
class FontSizeScreenLambda(val classId: Int) : Function2<Any?, Any?, Any?> {

    /**
     * The first argument is discarded, and only classId decides behaviour.
     */
    constructor(unused: Int, classId: Int) : this(classId)

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return when (classId) {
            0 -> {
                (::PreviewBubble as (Composer, Int) -> Unit)(obj as Composer, updateChangedFlags(55))
                Unit
            }
            // Returns the user id of the BlockedUser passed second and ignores the first argument.
            1 -> (obj2 as BlockedUser).user.userId
            2 -> Unit
            3 -> {
                (::GridSkeleton as (Composer, Int) -> Unit)(obj as Composer, updateChangedFlags(1))
                Unit
            }
            4 -> "hit-" + (obj2 as WorkbenchApp).appId
            5 -> {
                val acc = obj as String
                val element = obj2 as CoroutineContext.Element
                // Joins element text with commas: folding A and then B from an empty string gives
                // "A", then "A, B".
                if (acc.length == 0) element.toString() else "$acc, $element"
            }
            6 -> {
                // 合并上下文，拦截器始终放在最外层
                val acc = obj as CoroutineContext
                val element = obj2 as CoroutineContext.Element
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) {
                    element
                } else {
                    val interceptor = removed.get(ContinuationInterceptor.Key)
                    if (interceptor == null) {
                        CombinedContext(removed, element)
                    } else {
                        val left = removed.minusKey(ContinuationInterceptor.Key)
                        if (left === EmptyCoroutineContext) {
                            CombinedContext(element, interceptor)
                        } else {
                            CombinedContext(CombinedContext(left, element), interceptor)
                        }
                    }
                }
            }
            7 -> obj as Boolean
            8 -> (obj as CoroutineContext).plus(obj2 as CoroutineContext.Element)
            9 -> (obj as CoroutineContext).plus(obj2 as CoroutineContext.Element)
            10 -> (obj as Int) + 1
            11 -> {
                val element = obj2 as CoroutineContext.Element
                if (element is ThreadLocalElement<*>) {
                    // A non-Int accumulator counts as 1, so a null start and one match yield 2.
                    val count = (obj as? Int) ?: 1
                    if (count == 0) element else count + 1
                } else {
                    obj
                }
            }
            12 -> {
                // Keeps the first ThreadLocalElement found and ignores later ones once it is
                // non-null.
                val found = obj as ThreadLocalElement<*>?
                found ?: (obj2 as? ThreadLocalElement<*>)
            }
            else -> {
                val state = obj as ThreadState
                val element = obj2 as CoroutineContext.Element
                if (element is ThreadLocalElement<*>) {
                    // The old value and the element are written at the same index before i
                    // advances, so values[k] and elements[k] always belong to the same element.
                    val oldValue = element.updateThreadContext(state.context)
                    val index = state.i
                    state.values[index] = oldValue
                    state.i = index + 1
                    state.elements[index] = element as kotlinx.coroutines.ThreadContextElement<Any?>
                }
                state
            }
        }
    }
}
