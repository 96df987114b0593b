/*
 * Packs two unrelated click handlers into one Function0: the file preview's open-with-another-app
 * action and the assistant memory edit page's back action. Each secondary constructor fixes the
 * variant and stores its arguments in untyped slots. invoke casts each slot back to the type that
 * constructor put there and calls the matching function. The slot order differs between the two
 * shapes, so any change to a constructor must be matched in its invoke branch.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.app.media.MediaFiles
import im.core.protocol.AssistantMemory
import im.core.protocol.FileContent
import kotlinx.coroutines.CoroutineScope

// Shared lambda: variants 0..2 open the file with another app, variant 3 leaves the assistant memory edit page.
internal class FilePreviewActionLambda private constructor(
    private val variant: Int,
    private val scopeOrBack: Any?,
    private val state: MutableState<Any?>,
    private val openWithOrMemory: Any?,
    private val filesOrList: Any?,
    private val nameOrIntState: Any?,
    private val mimeOrState: Any?,
    private val argsOrState: Any?,
    private val sessionOrState: Any?,
    private val contentOrState: Any?,
    private val resultState: MutableState<Any?>
) : Function0<Unit> {

    override fun invoke() {
        // The first constructor accepts any variant, but only 0, 1 or 2 reach the branch whose
        // casts match the slots it filled.
        when (variant) {
            0, 1, 2 -> openWithOtherApp(
                scopeOrBack as CoroutineScope, state as MutableState<Boolean>, openWithOrMemory as OpenWithState, filesOrList as MediaFiles,
                nameOrIntState as String, mimeOrState as String,
                argsOrState as FilePreviewArgs, sessionOrState as AccountSession, contentOrState as FileContent, resultState as MutableState<Fetch?>
            )
            else -> assistantMemoryEditPageBack(
                scopeOrBack as Function0<Unit>, state, openWithOrMemory as AssistantMemory, filesOrList as ArrayList<Any?>,
                nameOrIntState as MutableIntState, resultState, mimeOrState as MutableState<Any?>,
                argsOrState as MutableState<Any?>, sessionOrState as MutableState<Any?>, contentOrState as MutableState<Any?>
            )
        }
    }

    /**
     * Stores the file-preview arguments in declaration order. resultState goes to the last slot,
     * which invoke passes as openWithOtherApp's final argument.
     */
    constructor(
        scope: CoroutineScope,
        state: MutableState<Any?>,
        openWith: OpenWithState,
        files: MediaFiles,
        name: String,
        mime: String,
        args: FilePreviewArgs,
        session: AccountSession,
        content: FileContent,
        resultState: MutableState<Any?>,
        variant: Int
    ) : this(
        variant,
        scope,
        state,
        openWith,
        files,
        name,
        mime,
        args,
        session,
        content,
        resultState
    )

    /**
     * Always uses variant 3. resultState is moved to the last slot and state3 to state6 fill the
     * slots before it. invoke restores the original order, so assistantMemoryEditPageBack gets
     * resultState sixth, followed by state3 to state6.
     */
    constructor(
        back: Function0<Unit>,
        state: MutableState<Any?>,
        memory: AssistantMemory,
        list: ArrayList<Any?>,
        intState: MutableIntState,
        resultState: MutableState<Any?>,
        state3: MutableState<Any?>,
        state4: MutableState<Any?>,
        state5: MutableState<Any?>,
        state6: MutableState<Any?>
    ) : this(
        3, back, state, memory, list, intState, state3, state4, state5, state6, resultState
    )

}
