@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Implements ViewerVideoComposable, one function object that re-invokes one of four composables
 * with stored arguments. classId selects Footer, Body, ViewerVideo or EntryRow, and each branch
 * casts its slots by position. The flag field is always a Boolean, while the other slots hold
 * whatever the chosen constructor put there.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.contacts.EntryRow
import im.core.presentation.Badge
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantTurn

// Recomposition callbacks; classId picks which composable is restarted.
@Suppress("UNCHECKED_CAST")
class ViewerVideoComposable private constructor(
    private val classId: Int,
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val flag: Boolean,
    private val slot4: Any?,
    private val flags: Int
) : (Composer, Int) -> Unit {

    override operator fun invoke(p1: Composer, arg2: Int) {
        when (classId ) {
            2 -> {
                // The saved changed mask is ORed with 1 and run through updateChangedFlags before
                // it reaches the composable, together with the Composer that was passed in.
                val i1 = updateChangedFlags(flags or 1)
                (::Footer as (AssistantViewModel, AssistantTurn, Boolean, (Any?) -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(
                    slot0 as AssistantViewModel,
                    slot1 as AssistantTurn,
                    flag,
                    slot2 as (Any?) -> Unit,
                    slot4 as (Any?) -> Unit,
                    p1,
                    i1
                )
            }
            // Body takes the session from slot1 and the turn from slot0, matching the order set by
            // the AccountSession constructor.
            1 -> {
                val changed=updateChangedFlags(flags or 1)
                (::Body as (AccountSession, AssistantTurn, AssistantPageNav, Boolean, (Any?) -> Unit, Composer, Int) -> Unit)(slot1 as AccountSession,slot0 as AssistantTurn,slot2 as AssistantPageNav,flag ,slot4 as (Any?) -> Unit,p1,changed)
            }
            0 -> {
                val changed = updateChangedFlags(flags or 1)
                (::ViewerVideo as (ImApplication, AccountSession, ViewerImage, Boolean, VideoControls, Composer, Int) -> Unit)(slot0 as ImApplication,slot1 as AccountSession,slot2 as ViewerImage,flag,slot4 as VideoControls,p1,changed)
            }
            else -> {
               // In this branch slot2 must be a no-argument function and slot4 a ComposableLambda.
               val changed = updateChangedFlags(flags or 1)
               val row: @Composable () -> Unit = { EntryRow(slot0 as String,slot1 as Badge ,flag,slot2 as ()->Unit) { (slot4 as ComposableLambda).invoke(currentComposer, 0) } }
               (row as (Composer, Int) -> Unit)(p1, changed)
            }
        }
    }

    /**
     * General constructor: function goes to slot2 and function1 to slot4, which the branch for the
     * given classId then casts.
     */
    constructor(
        arg0: Any?,
        arg1: Any?,
        flag: Boolean,
        function: Function<*>,
        function1: Function<*>,
        changed: Int,
        classValue: Int
    ) : this(
        classValue, arg0, arg1, function, flag,
        function1, changed

    )

    /**
     * Stores the turn in slot0 and the session in slot1 under classId 1.
     */
    constructor(
        session: AccountSession,
        turnProvider : AssistantTurn,
        nav : AssistantPageNav,
        flag:Boolean,
        beginCopy:(Any?)->Unit,
        changed:Int,
    ) : this(
        1, turnProvider, session, nav, flag, beginCopy, changed


    )

    /**
     * Stores the viewer arguments in order under classId 0.
     */
    constructor(
        app: ImApplication,
        session: AccountSession,
        image: ViewerImage,
        b: Boolean,
        controls: VideoControls,
        changed:Int

    ) : this(
        0, app, session, image, b, controls, changed

    )
}
