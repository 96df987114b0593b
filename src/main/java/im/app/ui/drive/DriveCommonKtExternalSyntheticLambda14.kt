/*
 * Bundles several unrelated click handlers in one class: drive item actions, media cell taps,
 * loading older notifications, folder picking, password change, login device verification, IM id
 * editing, meeting entry and PC login. Each constructor fixes which value lands in which `capture`
 * slot, and `invoke` casts the slots back according to `variant`. The slot layout a caller builds
 * must match what `invoke` reads for that variant, or the casts fail at tap time. Most branches
 * update Compose state first and then launch a coroutine job that receives those same state
 * objects.
 */
package im.app.ui.drive

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import im.app.AccountSession
import im.app.ui.components.NetImageState
import im.app.ui.conversations.loadOlder
import im.app.ui.me.removeLoginDevice
import im.app.ui.me.submitImId
import im.app.ui.me.submitPasswordChange
import im.app.ui.meeting.rememberMeetingEntryRun
import im.app.ui.pclogin.removePcSession
import im.core.model.Conversation
import im.core.model.LoginSession
import im.core.model.Message
import im.app.ui.media.FilePreviewArgs
import im.core.presentation.DriveUi
import im.core.presentation.MediaCell
import im.core.presentation.VerifyFlow
import im.core.protocol.DriveNode
import im.data.network.AuthApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared click handler for several screens; [variant] selects the action and how the captures are read. */
class DriveCommonKtExternalSyntheticLambda14 : () -> Unit {
    /**
     * Chooses the branch in `invoke`, and with it how every `capture` slot is interpreted.
     */
    val variant: Int
    /**
     * The capture slots have no fixed meaning; their meaning depends on `variant`, as mapped by
     * whichever constructor built the instance.
     */
    val capture0: Any?
    val capture1: Any?
    val capture4: Any?
    val capture2: Any?
    val capture3: Any?
    val capture5: Any?
    val capture6: Any?

    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableIntState,
        session: AccountSession,
        list: ArrayList<*>,
        scope: CoroutineScope,
    ) {
        // Variant 2 layout: capture0 is the flag cleared on tap, capture1 the list, capture4 the
        // scope, and capture2, capture3, capture5 and capture6 the remaining loader inputs.
        this.variant = 2
        this.capture0 = state
        this.capture1 = list
        this.capture4 = scope
        this.capture2 = state1
        this.capture3 = state2
        this.capture5 = state3
        this.capture6 = session
    }

    constructor(
        level: Level?,
        session: AccountSession,
        s: String,
        list: ArrayList<*>,
        s1: String,
        s2: String,
        function: () -> Unit,
    ) {
        // Variant 3 layout: capture0 is the chosen level, which may be null, and the two strings
        // and the list are forwarded to the folder pick job.
        this.variant = 3
        this.capture0 = level
        this.capture6 = session
        this.capture1 = s
        this.capture2 = list
        this.capture3 = s1
        this.capture4 = s2
        this.capture5 = function
    }

    /**
     * Takes the variant from the caller and stores the slots in order. It serves the branches
     * whose types do not fit any fixed layout, such as variant 0, variant 1 and the final branch.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, o3: Any?, o4: Any?, o5: Any?, o6: Any?, variant: Int) {
        this.variant = variant
        this.capture0 = o
        this.capture1 = o1
        this.capture2 = o2
        this.capture3 = o3
        this.capture4 = o4
        this.capture5 = o5
        this.capture6 = o6
    }

    constructor(
        function: Function2<*, *, *>,
        function1: Function1<*, *>,
        session: AccountSession,
        state: MutableState<*>,
        context: Context,
        state1: MutableState<*>,
        state2: MutableState<*>,
    ) {
        // Variant 7 slot order differs from the parameter order; `invoke` reorders the values
        // again when calling the meeting entry helper.
        this.variant = 7
        this.capture0 = function
        this.capture3 = function1
        this.capture6 = session
        this.capture1 = state
        this.capture2 = context
        this.capture4 = state1
        this.capture5 = state2
    }

    constructor(
        scope: CoroutineScope,
        state: MutableState<*>,
        state1: MutableState<*>,
        session: AccountSession,
        s: String,
        function: () -> Unit,
        state2: MutableLongState,
    ) {
        // Variant 6 layout: capture0 is the flag cleared on tap, capture1 the busy flag, capture5
        // the long state and capture4 the scope.
        this.variant = 6
        this.capture4 = scope
        this.capture0 = state
        this.capture1 = state1
        this.capture6 = session
        this.capture2 = s
        this.capture3 = function
        this.capture5 = state2
    }

    constructor(
        scope: CoroutineScope,
        state: MutableState<*>,
        o: Any?,
        o1: Any?,
        o2: Any?,
        state1: MutableState<*>,
        state2: MutableState<*>,
        variant: Int,
    ) {
        // Used for variants 4 and 5, which both read the scope from capture4 and the primary flag
        // from capture0.
        this.variant = variant
        this.capture4 = scope
        this.capture0 = state
        this.capture1 = o
        this.capture2 = o1
        this.capture3 = o2
        this.capture5 = state1
        this.capture6 = state2
    }

    /**
     * Slots hold `Any?`, so every cast to a generic function or state type is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (variant) {
            0 -> {
                // The action is chosen by enum ordinal, so reordering `DriveUi.Action` constants
                // silently changes which handler runs.
                val ordinal = (capture0 as DriveUi.Action).ordinal
                val node = capture1 as DriveNode
                val nav = capture2 as DriveNav
                val session = capture6 as AccountSession
                val nodeId = node.nodeId
                val pickFolder = nav.pickFolder
                val scope = capture4 as CoroutineScope
                val menu = capture5 as DriveItemMenu
                when (ordinal) {
                    // Ordinal 0 opens the item. A folder navigates inside the drive, and a file
                    // goes through `openDriveFile` with the callback in capture3.
                    0 -> if (node.isFolder) nav.openFolder(node) else openDriveFile(capture3 as (FilePreviewArgs) -> Unit, node)
                    // Ordinals 1 and 2 run their work asynchronously in the captured scope; only
                    // ordinal 1 also hands the menu to the job.
                    1 -> scope.launch { exportForForwarding(session, node, menu) }
                    2 -> scope.launch { enqueueAndNotify(session, node) }
                    // Setting these menu fields opens the share, rename or delete dialogs. The
                    // matching handlers in Lambda13 reset them to null.
                    3 -> menu.sharing = node
                    4 -> menu.renaming = node
                    // Move and copy reuse the folder picker with a one-element id list and two
                    // empty strings, the same string arguments later passed to the variant 3 pick
                    // job.
                    5 -> pickFolder("move", listOf(nodeId), "", "")
                    6 -> pickFolder("copy", listOf(nodeId), "", "")
                    7 -> nav.openVersions(nodeId)
                    8 -> nav.openAcl(nodeId)
                    9 -> nav.openChanges(nodeId)
                    // Any ordinal above 10 throws.
                    10 -> menu.deleting = node
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            1 -> {
                // A failed image with a non-empty source in capture0 is retried instead of opened,
                // so the first tap on a broken thumbnail reloads it.
                if ((capture0 as String).length > 0 && (capture1 as NetImageState).failed) {
                    (capture1 as NetImageState).retry()
                } else {
                    val cell = capture2 as MediaCell
                    val function = capture3 as (Any?) -> Unit
                    // An image with a positive local id opens by id through capture3; otherwise
                    // its URL goes to capture4. For example, a message with localId 0 takes the
                    // URL path.
                    if (cell is MediaCell.Image) {
                        val localId = cell.message.localId
                        if (localId > 0L) {
                            function(localId)
                        } else {
                            (capture4 as (Any?) -> Unit)(cell.url)
                        }
                    } else {
                        // Only image and video cells are handled; any other cell type throws.
                        if (cell !is MediaCell.Video) {
                            throw NoWhenBranchMatchedException()
                        }
                        val isVideoMessage = cell.isVideoMessage
                        val message = cell.message
                        // A plain video passes the whole message to capture5. A video message
                        // opens by local id when positive, otherwise by its content through
                        // capture6.
                        if (!isVideoMessage) {
                            (capture5 as (Any?) -> Unit)(message)
                        } else {
                            val localId = message.localId
                            if (localId > 0L) {
                                function(localId)
                            } else {
                                (capture6 as (Any?) -> Unit)(message.content)
                            }
                        }
                    }
                }
            }

            2 -> {
                // The flag is set to false before the loader runs, and the same state object is
                // then passed to the loader.
                val state = capture0 as MutableState<Boolean>
                state.value = false
                loadOlder(
                    capture2 as MutableState<Boolean>,
                    capture3 as MutableState<List<Message>>,
                    state,
                    capture5 as MutableIntState,
                    capture6 as AccountSession,
                    capture1 as ArrayList<Conversation>,
                    capture4 as CoroutineScope,
                )
            }

            3 -> {
                // With no level chosen the tap does nothing.
                val level = capture0 as Level?
                if (level != null) {
                    val session = capture6 as AccountSession
                    val mode = capture1 as String
                    val ids = capture2 as ArrayList<Long>
                    val url = capture3 as String
                    val name = capture4 as String
                    val done = capture5 as () -> Unit
                    // The job runs in the session's own scope rather than in a scope captured from
                    // the screen.
                    session.scope.launch { drivePickFolderAction(mode, session, ids, level, url, name, done) }
                }
            }

            4 -> {
                // Sets the busy flag and clears the previous error before launching, so the job
                // starts from a reset state it also receives.
                val state = capture0 as MutableState<Boolean>
                state.value = true
                val state1 = capture1 as MutableState<String>
                state1.value = ""
                (capture4 as CoroutineScope).launch { submitPasswordChange(
                    capture2 as AuthApi,
                    capture3 as () -> Unit,
                    capture5 as MutableState<String>,
                    capture6 as MutableState<String>,
                    state1,
                    state,
                ) }
            }

            5 -> {
                val state = capture0 as MutableState<Boolean>
                // The busy flag acts as a guard: while it is true, further taps launch nothing, so
                // only one verification job runs at a time.
                if (!state.value) {
                    state.value = true
                    (capture4 as CoroutineScope).launch { removeLoginDevice(
                        capture1 as VerifyFlow,
                        capture2 as LoginSession,
                        capture3 as AuthApi,
                        capture5 as MutableState<List<LoginSession>?>,
                        capture6 as MutableIntState,
                        state,
                    ) }
                }
            }

            // Clears the flag in capture0 and sets the busy flag in capture1, then launches the IM
            // id job with both the busy state and the long state.
            6 -> {
                (capture0 as MutableState<Boolean>).value = false
                val state = capture1 as MutableState<Boolean>
                state.value = true
                (capture4 as CoroutineScope).launch { submitImId(
                    capture6 as AccountSession,
                    capture2 as String,
                    capture3 as () -> Unit,
                    capture5 as MutableLongState,
                    state,
                ) }
            }

            7 -> {
                rememberMeetingEntryRun(
                    capture6 as AccountSession,
                    capture1 as MutableState<*>,
                    capture2 as Context,
                    capture4 as MutableState<*>,
                    capture5 as MutableState<*>,
                    capture0 as Function2<*, *, *>,
                    capture3 as Function1<*, *>,
                    0L,
                )
            }

            else -> {
                (capture2 as MutableState<Boolean>).value = false
                // Always clears the capture2 flag. A job is launched only when a login session
                // exists and the capture3 busy flag is not already set.
                val session = capture0 as LoginSession?
                if (session != null) {
                    val state = capture3 as MutableState<Boolean>
                    if (!state.value) {
                        state.value = true
                        (capture1 as CoroutineScope).launch { removePcSession(
                            capture4 as VerifyFlow,
                            session,
                            capture6 as AccountSession,
                            state,
                            capture5 as () -> Unit,
                        ) }
                    }
                }
            }
        }
    }
}
