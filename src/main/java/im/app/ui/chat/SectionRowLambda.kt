@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * A restart callback that replays one of five composables, each taking two Booleans. classId
 * selects the callee, and invoke casts first and third back to that callee's types, so stored
 * kinds must match the classId.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ui.container.PickItem
import im.app.ui.container.PickRow
import im.app.ui.pageblock.BlockMenuRow
import im.app.ui.workbench.WorkbenchCardActions
import im.app.ui.workbench.WorkbenchTopCards
import im.core.presentation.PageBlockContent
import im.core.presentation.ReleaseEntry
import im.core.presentation.TimelineItem

/**
 * 重组用的 lambda，按 classId 重新调用对应组件：
 *  - 0：`GapDivider`；1：`AppGraph.PickRow`；2：`RequestBody.ReleaseSection`；
 *  - 3：`BlockMenuRow`；其它：`WorkbenchTopCards`。
 */
@Suppress("UNCHECKED_CAST")
internal class SectionRowLambda(
    private val first: Any?,
    private val flag: Boolean,
    private val flag2: Boolean,
    private val third: Any?,
    unused: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {

    // classId=4：WorkbenchTopCards 的全部参数
    constructor(session: AccountSession, actions: WorkbenchCardActions, pin: Boolean, setPin: Boolean, changed: Int) :
        this(session, pin, setPin, actions, changed, 4)

    /**
     * The only constructor here builds the WorkbenchTopCards case. It stores the session in first,
     * the actions in third, and pin and setPin in the two flags, in the order the else branch
     * reads them back.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            // For GapDivider and PickRow, third must be a no-argument callback.
            0 -> (::GapDivider as (TimelineItem.Gap, Boolean, Boolean, () -> Any, Composer, Int) -> Unit)(
                first as im.core.presentation.TimelineItem.Gap,
                flag,
                flag2,
                third as Function0<Any>,
                composer,
                updateChangedFlags(1),
            )
            1 -> (::PickRow as (PickItem, Boolean, Boolean, () -> Any, Composer, Int) -> Unit)(
                first as im.app.ui.container.PickItem,
                flag,
                flag2,
                third as Function0<Any>,
                composer,
                updateChangedFlags(1),
            )
            // For ReleaseSection, third is a String rather than a callback, so passing a function
            // here fails at the cast.
            2 -> (::ReleaseSection as (ReleaseEntry, Boolean, Boolean, String, Composer, Int) -> Unit)(
                first as im.core.presentation.ReleaseEntry,
                flag,
                flag2,
                third as String,
                composer,
                updateChangedFlags(1),
            )
            // BlockMenuRow expects a one-argument callback in third, unlike the Function0 used by
            // the first two branches.
            3 -> (::BlockMenuRow as (PageBlockContent.MenuItem, Boolean, Boolean, (Any?) -> Any?, Composer, Int) -> Unit)(
                first as im.core.presentation.PageBlockContent.MenuItem,
                flag,
                flag2,
                third as Function1<Any?, Any?>,
                composer,
                updateChangedFlags(1),
            )
            else -> (::WorkbenchTopCards as (AccountSession, WorkbenchCardActions, Boolean, Boolean, Composer, Int) -> Unit)(
                first as AccountSession,
                third as WorkbenchCardActions,
                flag,
                flag2,
                composer,
                updateChangedFlags(1),
            )
        }
    }
}
