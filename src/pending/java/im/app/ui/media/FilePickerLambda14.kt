/*
 * Restart callback for five composables, each with its own constructor that fixes kind: 0 FileRow,
 * 1 DefaultEmojiPage, 2 Ascii.ErrorPage, 3 AddIdentityFlow, and any other kind Im.AccountExitRows.
 * Arguments of differing types are kept in the untyped first and second fields and cast back in
 * invoke. Each constructor must therefore place its values exactly where the branch for its kind
 * reads them. The flags come from index with bit 0 set, except kind 0, which uses 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.chat.ChatInputBarLambda39
import im.app.ui.chat.DefaultEmojiPage
import im.app.ui.container.ErrorPage
import im.app.ui.container.Phase
import im.app.ui.me.AccountExitRows
import im.app.ui.me.AddIdentityFlow
import im.core.presentation.FilePickItem

// Recomposition callback; kind selects which composable is invoked again.
class FilePickerLambda14 : Function2<Composer, Int, Unit> {
    val kind: Int
    /**
     * Holds a different type per kind: FilePickItem, ChatInputBarLambda39, Phase.Failed, AppGraph,
     * or a () -> Unit. A value that does not match the cast in invoke throws ClassCastException
     * only at restart.
     */
    val first: Any?
    val second: Any?
    val flag: Boolean
    val callback: () -> Unit
    val index: Int

    constructor(graph: AppGraph, session: AccountSession, flag: Boolean, callback: () -> Unit, index: Int) {
        this.kind = 3
        this.first = graph
        this.second = session
        this.flag = flag
        this.callback = callback
        this.index = index
    }

    /**
     * Retry goes to callback and onHome goes to second, matching the order ErrorPage takes them in
     * kind 2.
     */
    constructor(failed: Phase.Failed, homeOnly: Boolean, retry: () -> Unit, onHome: () -> Unit, index: Int) {
        this.kind = 2
        this.first = failed
        this.flag = homeOnly
        this.callback = retry
        this.second = onHome
        this.index = index
    }

    constructor(item: FilePickItem, text: String, index: Int, flag: Boolean, callback: () -> Unit, ignoredFlags: Int) {
        this.kind = 0
        // Item and text are read back by the casts in kind 0, so storing them the other way round
        // would fail at restart.
        this.first = item
        this.second = text
        this.index = index
        this.flag = flag
        this.callback = callback
    }

    constructor(function: () -> Unit, function1: () -> Unit, flag: Boolean, modifier: Modifier, index: Int) {
        this.kind = 4
        this.callback = function
        this.first = function1
        this.flag = flag
        this.second = modifier
        this.index = index
    }

    /**
     * The cast in kind 1 to (Any?) -> Unit checks only that second is a Function1. The parameter
     * type is not checked at that point.
     */
    constructor(flag: Boolean, lambda: ChatInputBarLambda39, function: Function1<*, *>, function1: () -> Unit, index: Int) {
        this.kind = 1
        this.flag = flag
        this.first = lambda
        this.second = function
        this.callback = function1
        this.index = index
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // FileRow takes index as data, so its flags are the constant 1 instead of index or
                // 1.
                val newCtx: Int = 1
                val clickedBlock: Int = newCtx
                (::FileRow as (FilePickItem, String, Int, Boolean, () -> Unit, Composer, Int) -> Unit)(first as FilePickItem, second as String, index, flag, callback, composer, updateChangedFlags(clickedBlock))
            }
            1 -> {
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::DefaultEmojiPage as (Boolean, ChatInputBarLambda39, (String) -> Unit, () -> Unit, Composer, Int) -> Unit)(flag, first as ChatInputBarLambda39, second as (String) -> Unit, callback, composer, updateChangedFlags(clickedBlock))
            }
            2 -> {
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::ErrorPage as (Phase.Failed, Boolean, () -> Unit, () -> Unit, Composer, Int) -> Unit)(first as Phase.Failed, flag, callback, second as () -> Unit, composer, updateChangedFlags(clickedBlock))
            }
            3 -> {
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::AddIdentityFlow as (AppGraph, AccountSession, Boolean, () -> Unit, Composer, Int) -> Unit)(first as AppGraph, second as AccountSession, flag, callback, composer, updateChangedFlags(clickedBlock))
            }
            else -> {
                // For example, index 6 gives flags 7, and an odd index passes through unchanged.
                val newCtx: Int = index or 1
                val clickedBlock: Int = newCtx
                (::AccountExitRows as (() -> Unit, () -> Unit, Boolean, Modifier, Composer, Int) -> Unit)(callback, first as () -> Unit, flag, second as Modifier, composer, updateChangedFlags(clickedBlock))
            }
        }
    }
}
