/*
 * Packs the memory edit page's back call and its ten arguments into an object that fits wherever a
 * () -> Unit is expected.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.core.protocol.AssistantMemory
import im.core.protocol.FileContent
import java.util.ArrayList

/**
 * Callable reference to the memory edit page's [back] together with its captured state.
 */
internal class AssistantMemoryBackAction(
    private val onBack: () -> Unit,
    private val openingOther: MutableState<Any?>,
    private val memory: AssistantMemory,
    private val items: ArrayList<Any?>,
    private val pageState: MutableIntState,
    private val fetchState: MutableState<Any?>,
    private val name: MutableState<Any?>,
    private val args: MutableState<Any?>,
    private val account: MutableState<Any?>,
    private val content: MutableState<FileContent?>
) : () -> Unit {
    /**
     * Arguments go to back in constructor order. The list and the state holders are shared by
     * reference, so back works on the caller's live objects, not on copies taken here.
     */
    override fun invoke() = assistantMemoryEditPageBack(onBack, openingOther, memory, items, pageState, fetchState, name, args, account, content as MutableState<Any?>)
}
