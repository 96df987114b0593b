/*
 * Bundles six unrelated no-argument click actions into one function object. Each constructor packs
 * its arguments into the same untyped fields in its own layout and sets classId, and invoke casts
 * each field back according to that layout. The actions are: launching a conversation-files job,
 * handing a lambda to a callback once a fetch is done, re-entering a meeting, starting a meeting
 * entry, building a parent-department pick, and building a leader pick. Branches 4 and 5 never
 * call the picker themselves. They publish the pick by writing it into a MutableState. A change to
 * any constructor's layout must be matched in its branch, or that branch's casts fail at run time.
 */
package im.app.ui.me

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.media.StorageSpace
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingPrefs
import im.app.ui.chat.ChatScreenLambda12
import im.app.ui.group.Fetch
import im.app.ui.group.saveGroupQr
import im.app.ui.meeting.joinMeetingById
import im.app.ui.meeting.rememberMeetingEntryRun
import im.app.ui.orgadmin.AdminPick
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.OrgAdminScreensLambda37
import im.app.ui.theme.Im
import im.app.ui.theme.parentPick
import im.core.jsapi.UrlGuard
import im.core.model.Department
import im.core.model.OrgAdminDept
import im.core.model.User
import im.core.presentation.OrgManageScope
import java.io.File
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StorageScreensLambda10 : Function0<Any?> {

    /**
     * Sets up classId 3: session goes in target, handle in owner, function in callback, context in
     * host, state in stateA, state1 in stateB and state2 in extra.
     */
    constructor(
        id: Long,
        session: AccountSession,
        handle: MeetingPrefs,
        function: Function0<Any?>,
        state: MutableState<Any?>,
        context: Context,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>
    ) {
        this.id = id
        target = session
        owner = handle
        this.callback = function
        this.stateA = state
        this.host = context
        this.stateB = state1
        this.extra = state2
        classId = 3
    }

    /**
     * Sets up classId 2, which stores its Context in extra instead of host. session goes in
     * target, the Function2 in owner, the Function1 in host and state2 in callback.
     */
    constructor(
        session: AccountSession,
        id: Long,
        function: Function2<Any?, Any?, Any?>,
        function1: Function1<Any?, Any?>,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        context: Context,
        state2: MutableState<Any?>
    ) {
        target = session
        this.id = id
        owner = function
        host = function1
        stateA = state
        stateB = state1
        extra = context
        callback = state2
        classId = 2
    }

    /**
     * Sets up classId 5: dept goes in target, scope in owner, runner in host, session in extra and
     * state2 in callback.
     */
    constructor(
        dept: OrgAdminDept,
        state: MutableState<Any?>,
        scope: OrgManageScope,
        runner: AdminRunner,
        session: AccountSession,
        id: Long,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>
    ) {
        target = dept
        stateA = state
        owner = scope
        host = runner
        extra = session
        this.id = id
        stateB = state1
        callback = state2
        classId = 5
    }

    /**
     * Sets up classId 4: scope goes in target, department in owner, runner in host, session in
     * extra and state2 in callback.
     */
    constructor(
        scope: OrgManageScope,
        id: Long,
        department: Department,
        state: MutableState<Any?>,
        runner: AdminRunner,
        session: AccountSession,
        state1: MutableState<Any?>,
        state2: MutableState<Any?>
    ) {
        target = scope
        this.id = id
        owner = department
        stateA = state
        host = runner
        extra = session
        stateB = state1
        callback = state2
        classId = 4
    }

    /**
     * Sets up classId 1: function goes in target, scope in owner, layer in host, files in extra
     * and file in callback.
     */
    constructor(
        function: Function1<Any?, Any?>,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        scope: CoroutineScope,
        layer: GraphicsLayer,
        files: MediaFiles,
        id: Long,
        file: File
    ) {
        target = function
        stateA = state
        stateB = state1
        owner = scope
        host = layer
        extra = files
        this.id = id
        callback = file
        classId = 1
    }

    /**
     * Sets up classId 0: scope goes in target, application in owner, space in host, set in extra
     * and function in callback.
     */
    constructor(
        scope: CoroutineScope,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        application: ImApplication,
        space: StorageSpace,
        id: Long,
        set: Set<*>,
        function: Function0<Any?>
    ) {
        target = scope
        stateA = state
        stateB = state1
        owner = application
        host = space
        this.id = id
        extra = set
        this.callback = function
        classId = 0
    }

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                // Both flags are flipped before the job is launched, so they change even if the
                // job never runs. stateB is handed to the job as well.
                stateA.value = false
                val state = stateB
                state.value = true
                val application = owner as ImApplication
                val set = extra as Set<*>
                val function = callback as Function0<Any?>
                val space = host as StorageSpace
                val value = id
                (target as CoroutineScope).launch {
                    clearConversationFiles(application, space, value, set as Set<im.app.media.ChatFileKind>, function as () -> Unit, state as MutableState<Boolean>)
                }
            }

            1 -> {
                // This acts only when stateA holds Fetch.Done and stateB is false. Any other fetch
                // state, null included, does nothing. stateB is handed on to the built lambda.
                if ((stateA.value as Fetch<*>?) is Fetch.Done<*>) {
                    val state = stateB
                    if (!(state.value as Boolean)) {
                        val value = id
                        val file = callback as File
                        val scope = owner as CoroutineScope
                        val layer = host as GraphicsLayer
                        val files = extra as MediaFiles
                        val lambda: () -> Unit = {
                            state.value = true
                            scope.launch { saveGroupQr(layer, files, value, file, state as MutableState<Boolean>) }
                        }
                        (target as Function1<Any?, Any?>).invoke(lambda)
                    }
                }
            }

            2 -> {
                // stateA is cleared before the meeting check, and the cleared state is then passed
                // on to the entry run.
                val state = stateA
                state.value = null
                val session = target as AccountSession
                val meetings = session.meetings
                val current = meetings._state.value as MeetingManager.Ui?
                // Leave the meeting first if it is the one being entered again.
                if (current != null && current.meetingId == id) {
                    meetings.exit(null)
                }
                val state1 = stateB
                val state2 = callback as MutableState<Any?>
                val function = host as Function1<Any?, Any?>
                // Unlike branch 3, this call passes no id, and both of its functions come from the
                // constructor.
                rememberMeetingEntryRun(
                    session,
                    state1,
                    extra as Context,
                    state2,
                    state,
                    owner as Function2<Any?, Any?, Any?>,
                    function
                )
            }

            3 -> {
                val session = target as AccountSession
                val handle = owner as MeetingPrefs
                val function = callback as () -> Boolean
                val value = id
                // The id reaches the entry run twice, once inside the action and once as the last
                // argument. The lambda here is a fixed one that handles no error code rather than a
                // captured callback.
                val action: suspend (Boolean) -> Unit = { replace -> joinMeetingById(session, value, handle, function, replace) }
                val lambda = { _: Int -> false }
                val state = stateB
                val state1 = extra as MutableState<Any?>
                rememberMeetingEntryRun(
                    session,
                    stateA,
                    host as Context,
                    state,
                    state1,
                    action as Function2<*, *, *>,
                    lambda,
                    value
                )
            }

            4 -> {
                val scope = target as OrgManageScope
                // For a main scope, stateA only gets the string "parent" and no pick is built.
                // Otherwise the pick is built from the department's parentId, and its callback
                // reports through runner, session, id and stateB.
                if (scope.isMain) {
                    stateA.value = "parent"
                } else {
                    val department = owner as Department
                    val session = extra as AccountSession
                    val state = stateB
                    val runner = host as AdminRunner
                    val value = id
                    val lambda = OrgAdminScreensLambda37(1, runner, session, value, state)
                    val pick = Im.parentPick(scope, value, department.parentId, lambda)
                    (callback as MutableState<Any?>).value = pick
                }
            }

            else -> {
                val state = stateA
                val scope = owner as OrgManageScope
                // Members whose main department lies outside the managed scope.
                val outside = ArrayList<Any?>()
                for (item in (state.value as Map<*, *>).values) {
                    val user = item as User
                    // If the scope is main, no user counts as outside and the set ends up empty.
                    // For example, with members in departments 3 and 9 and a scope that covers
                    // only 3, just the department-9 member is kept.
                    if (!scope.isMain && !scope.inScope(user.mainDeptId)) {
                        outside.add(item)
                    }
                }
                val userIds = ArrayList<Long>(outside.size)
                for (item in outside) {
                    userIds.add((item as User).userId)
                }
                // toSet drops repeated ids, so a user listed under two map keys appears once.
                val set = userIds.toSet()
                val dept = target as OrgAdminDept
                // The choice starts from the department's current leaderIds and also receives the
                // out-of-scope ids.
                val options = UrlGuard.userChoice("\u9009\u62e9\u8d1f\u8d23\u4eba", true, 5, dept.leaderIds, set)
                val session = extra as AccountSession
                val state1 = stateB
                val runner = host as AdminRunner
                val value = id
                // The confirm lambda gets stateA as well, so it sees the same member map that was
                // filtered above.
                val lambda = DownloadsScreenLambda(scope, dept, state, runner, session, value, state1)
                val lambda1 = ChatScreenLambda12(22)
                val pick = AdminPick(options, false, lambda1, lambda)
                (callback as MutableState<Any?>).value = pick
            }
        }
        // Every branch falls through to here, so invoke always returns Unit.
        return Unit
    }

    // Chooses which of the bundled actions invoke runs; set by the constructor used.
    private val classId: Int

    /**
     * stateA and stateB are the only typed fields. Every branch reads or writes at least one of
     * them, and branches 0 and 4 write stateA.
     */
    private val stateA: MutableState<Any?>

    private val stateB: MutableState<Any?>

    /**
     * host, owner, extra, callback and target are untyped, and what each one holds depends on
     * classId.
     */
    private val host: Any?

    private val owner: Any?

    private val extra: Any?

    private val callback: Any?

    private val id: Long

    /**
     * target holds the session in branches 2 and 3, the coroutine scope in 0, the receiving
     * function in 1, the OrgManageScope in 4 and the OrgAdminDept in 5.
     */
    private val target: Any?
}
