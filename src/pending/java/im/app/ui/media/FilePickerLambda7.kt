/*
 * Adapts three different composable calls to one function object that takes a Composer. Each
 * constructor stores its arguments in shared untyped slots and fixes classId. invoke then casts
 * the slots back and calls FilePickPage, AnnouncementPopup or ActionGridPanel with the current
 * composer. A slot holds a different type in each variant, so it must only be read in the branch
 * that matches the constructor that filled it; any other read throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.components.ActionGridCell
import im.app.ui.components.ActionGridPanel
import im.core.presentation.FilePickItem
import im.core.model.Announcement

private class FilePickerLambda7 : Function2<Composer, Int, Unit> {

    /**
     * Picks the branch in invoke: 1 for the announcement constructor, 2 for the strings-and-list
     * constructor and 0 for the constructor that takes the most functions.
     */
    private val classId: Int
    private val fourth: Any?
    private val third: Any?
    private val first: Any?
    private val second: Any?
    private val fifth: Any?
    private val flags: Int
    /**
     * Slot layout for the popup: fourth holds the announcement, third the pair, first and second
     * the two single-argument functions, and fifth the two-argument function.
     */
    constructor(announcement: Announcement, pair: Pair<*, *>, function: Function1<*, *>, function1: Function1<*, *>, function2: Function2<*, *, *>, int: Int) {
        this.classId = 1
        this.fourth = announcement
        this.third = pair
        this.first = function
        this.second = function1
        this.fifth = function2
        this.flags = int
    }

    /**
     * Slot layout for the grid panel: the two strings go into third and first, the list into
     * second, the callback into fifth and the content lambda into fourth.
     */
    constructor(s: String, s1: String, function: Function0<*>, list: ArrayList<*>, composableLambdaImpl: ComposableLambdaImpl, int: Int) {
        this.classId = 2
        this.third = s
        this.first = s1
        this.fifth = function
        this.second = list
        this.fourth = composableLambdaImpl
        this.flags = int
    }

    constructor(function: Function1<*, *>, function1: Function1<*, *>, int: Int, s: String, function2: Function1<*, *>, function3: Function0<*>, int2: Int) {
        this.classId = 0
        this.first = function
        this.second = function1
        this.flags = int
        this.third = s
        this.fourth = function2
        this.fifth = function3
    }

    override fun invoke(composable: Composer, int: Int) {
        when (this.classId) {
            0 -> {
                // Here flags holds the picker's max count.
                val composer = composable as ComposerImpl
                // This branch uses flags for something else, so the mask passed on is a fixed
                // constant and is not built from a stored value.
                val updateChangedFlags = updateChangedFlags(24577)
                val loadChat = this.first as Function1<*, *>
                val loadDownloads = this.second as Function1<*, *>
                val max = this.flags
                val confirm = this.third as String
                val onFinish = this.fourth as Function1<*, *>
                val openSystem = this.fifth as Function0<*>
                (::FilePickPage as (suspend () -> List<FilePickItem>, suspend () -> List<FilePickItem>, Int, String, (FilePickResult?) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    loadChat as suspend () -> List<FilePickItem>,
                    loadDownloads as suspend () -> List<FilePickItem>,
                    max,
                    confirm,
                    onFinish as (FilePickResult?) -> Unit,
                    openSystem as () -> Unit,
                    composer,
                    updateChangedFlags)
            }

            1 -> {
                val composer = composable as ComposerImpl
                // Sets the lowest bit of the stored mask before passing it on; branch 2 does the
                // same.
                val updateChangedFlags = updateChangedFlags(flags or 1)
                im.app.ui.media.AnnouncementPopup(this.fourth as Announcement,
                    this.third as Pair<*, *>,
                    this.first as Function1<*, *>,
                    this.second as Function1<*, *>,
                    this.fifth as Function2<*, *, *>,
                    composer,
                    updateChangedFlags)
            }

            else -> {
                val composer = composable as ComposerImpl
                val updateChangedFlags = updateChangedFlags(flags or 1)
                val title = this.third as String
                val subTitle = this.first as String
                val body = this.second as ArrayList<*>
                val frame = this.fifth as Function0<*>
                val impl =
                    this.fourth as ComposableLambdaImpl

                // The argument order differs from the slot order: frame goes before body, and impl
                // comes last.
                (@androidx.compose.runtime.Composable { ActionGridPanel(title,
                    subTitle,
                    frame as () -> Unit,
                    body as List<ActionGridCell>,
                    360.dp,
                    { impl.invoke(androidx.compose.runtime.currentComposer, 0) }) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags)
            }
        }
    }
}
