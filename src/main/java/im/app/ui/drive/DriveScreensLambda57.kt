/*
 * One class serves as the recomposition restart callback for seven different screen composables. A
 * private constructor stores an integer kind and six untyped slots, and each public constructor
 * fills those slots in its own order. When Compose calls invoke with the composer, the kind picks
 * the target composable. The slots are then cast back to that composable's parameter types,
 * reordered to match its parameter list, and passed with flags from updateChangedFlags. The slot
 * order set by each constructor must stay in step with its branch in invoke, or the casts fail at
 * recomposition time.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl

import im.app.ui.conversations.AppNotifyScreen

import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.pageblock.PageBlockNav
import im.app.ui.workbench.WorkbenchCardActions
import im.app.ui.workbench.WorkbenchScreen
import im.app.ui.assistant.AssistantTaskEditPage
import im.app.ui.container.SelectedList
import im.core.model.Announcement
import im.data.network.AssistantApi
import im.core.presentation.DriveUi
import im.core.presentation.OrgPick
import im.core.presentation.OrgSelection
import im.core.protocol.AssistantTask

import im.app.ui.me.MyProfileScreen

/**
 * Restart lambda shared by several screens: re-invokes the screen composable that [kind] selects
 * with the captured arguments and the recomposition flags.
 */
class ScreenRestartLambda private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
) : (Any?, Any?) -> Unit {

    /**
     * Kind 4 stores the function in the second slot, ahead of the texts and list. Invoke moves it
     * to the last argument of DrivePickFolderScreen. The trailing Int is not stored.
     */
    constructor(
        session: AccountSession,
        firstText: String,
        items: ArrayList<*>,
        secondText: String,
        thirdText: String,
        function: Function0<*>,
        ignored: Int,
    ) : this(4, session, function, firstText, items, secondText, thirdText)

    /**
     * Kind 6 has no branch of its own and is served by the else branch. Here function2 is kept in
     * the second slot and passed to WorkbenchScreen after actions. The two Function1 values come
     * out of the third and fourth slots.
     */
    constructor(
        session: AccountSession,
        function: Function1<*, *>,
        function1: Function1<*, *>,
        actions: WorkbenchCardActions,
        function2: Function0<*>,
        nav: PageBlockNav,
        ignored: Int,
    ) : this(6, session, function2, function, function1, actions, nav)

    /**
     * Kind 3 places function in the second slot, function3 in the third and the session in the
     * fourth. Invoke reorders them so AppNotifyScreen receives the application, the session,
     * function, function1, function2 and function3.
     */
    constructor(
        application: ImApplication,
        session: AccountSession,
        function: Function0<*>,
        function1: Function1<*, *>,
        function2: Function2<*, *, *>,
        function3: Function0<*>,
        ignored: Int,
    ) : this(3, application, function, function3, session, function1, function2)

    /**
     * Kind 1 stores the three Function0 values first and the task and Function1 last.
     * AssistantTaskEditPage takes the task and Function1 right after the API, so invoke reads
     * the fifth and sixth slots before the second to fourth.
     */
    internal constructor(
        api: AssistantApi,
        task: AssistantTask,
        function: Function1<*, *>,
        function1: Function0<*>,
        function2: Function0<*>,
        function3: Function0<*>,
        ignored: Int,
    ) : this(1, api, function1, function2, function3, task, function)

    /**
     * This constructor keeps the arguments in their given order and takes the kind from the
     * caller. Kinds 0, 2 and 5 have no dedicated constructor and can only be built here. Any kind
     * above 5 is sent to the else branch and must carry WorkbenchScreen argument types.
     */
    constructor(
        o: Any?,
        o1: Any?,
        o2: Any?,
        o3: Any?,
        function: kotlin.Function<*>,
        function1: kotlin.Function<*>,
        ignored: Int,
        kind: Int,
    ) : this(kind, o, o1, o2, o3, function, function1)

    override fun invoke(composer: Any?, changed: Any?) {
        // A composer that is not a ComposerImpl throws ClassCastException here, before any branch
        // runs.
        val impl = composer as ComposerImpl
        when (kind) {
            0 -> {
                val updateChangedFlags = updateChangedFlags(196609)
                (::BulkBar as (DriveUi.Bulk, () -> Unit, () -> Unit, () -> Unit, () -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    first as DriveUi.Bulk, second as () -> Unit, third as () -> Unit, fourth as () -> Unit,
                    fifth as () -> Unit, sixth as () -> Unit, impl, updateChangedFlags,
                )
            }
            1 -> {
                val updateChangedFlags = updateChangedFlags(196993)
                (::AssistantTaskEditPage as (AssistantApi, AssistantTask, (AssistantTask) -> Unit, () -> Unit, () -> Unit, () -> Unit, Composer, Int) -> Unit)(
                    first as AssistantApi, fifth as AssistantTask, sixth as (AssistantTask) -> Unit, second as () -> Unit,
                    third as () -> Unit, fourth as () -> Unit, impl, updateChangedFlags,
                )
            }
            2 -> {
                val updateChangedFlags = updateChangedFlags(221185)
                (::SelectedList as (OrgPick, OrgSelection, Map<*, *>, List<*>, (Long) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(
                    first as OrgPick, second as OrgSelection, third as Map<*, *>, fourth as List<*>,
                    fifth as (Long) -> Unit, sixth as (Long) -> Unit, impl, updateChangedFlags,
                )
            }
            3 -> {
                val updateChangedFlags = updateChangedFlags(1)
                (::AppNotifyScreen as (ImApplication, AccountSession, Function0<*>, Function1<*, *>, Function2<*, *, *>, Function0<*>, Composer, Int) -> Unit)(
                    first as ImApplication, fourth as AccountSession, second as Function0<*>, fifth as Function1<*, *>,
                    sixth as Function2<*, *, *>, third as Function0<*>, impl, updateChangedFlags,
                )
            }
            4 -> {
                val updateChangedFlags = updateChangedFlags(1)
                (::DrivePickFolderScreen as (AccountSession, String, ArrayList<*>, String, String, () -> Unit, Composer, Int) -> Unit)(
                    first as AccountSession, third as String, fourth as ArrayList<*>, fifth as String,
                    sixth as String, second as () -> Unit, impl, updateChangedFlags,
                )
            }
            5 -> {
                val updateChangedFlags = updateChangedFlags(1)
                (@Composable { MyProfileScreen(
                    first as AccountSession, second as () -> Unit, third as () -> Unit, fourth as () -> Unit,
                    fifth as () -> Unit, sixth as () -> Unit, {}, {}, {},
                ) } as (Composer, Int) -> Unit)(impl, updateChangedFlags)
            }
            else -> {
                // The else branch catches every kind not matched above, not only 6.
                val updateChangedFlags = updateChangedFlags(1)
                (::WorkbenchScreen as (AccountSession, (Long) -> Unit, (Announcement) -> Unit, WorkbenchCardActions, () -> Unit, PageBlockNav?, Composer, Int) -> Unit)(
                    first as AccountSession, third as (Long) -> Unit, fourth as (Announcement) -> Unit, fifth as WorkbenchCardActions,
                    second as () -> Unit, sixth as PageBlockNav, impl, updateChangedFlags,
                )
            }
        }
    }
}
