/*
 * Implements a zero-argument callback that keeps up to six captured values in untyped fields and
 * runs one of nine screen actions chosen by an integer id. The actions cover forwarding selected
 * chat messages, setting a reminder, pausing a send chain, opening a file chooser, joining a group
 * from a QR preview, handling a certificate photo slot, restarting an invite flow, toggling a
 * login setting, and a friend-relation action. Each constructor fixes the id, or takes it from the
 * caller, and stores its arguments in particular fields, often out of argument order. invoke casts
 * the fields back according to that same layout. Several branches do not finish their work inline:
 * they launch a coroutine or hand off to a helper, so the effect lands after invoke returns.
 */
package im.app.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.app.AppGraph
import im.app.`AppRepository$refresh$2`
import im.app.ui.assistant.`AssistantMemoryScreenKt$AssistantMemoryScreen$memCall$1`
import im.app.ui.container.FileChooseRequest
import im.app.ui.group.`GroupQrScreensKt$GroupJoinScreen$join$1`
import im.app.ui.pclogin.`PcLoginScreensKt$PcLoginScreen$3$2$1$3$1$1$1`
import im.app.wechat.`WeChat$$ExternalSyntheticLambda1`
import im.core.jsapi.WebCapabilities
import im.core.model.InvitePending
import im.core.model.LoginSession
import im.core.model.Message
import im.core.presentation.CertController
import im.core.presentation.CertPhoto
import im.core.presentation.CertPhotoStatus
import im.core.presentation.CertSlot
import im.core.presentation.CertState
import im.core.presentation.FriendRelation
import im.core.presentation.MessageMenu
import im.core.presentation.MessageReminders
import im.core.sync.`ExpiredFiles$mark$2`
import im.core.sync.FileHash
import im.core.sync.SendChain
import im.core.sync.`SendQueue$pause$2`
import im.data.network.GroupEntryApi
import java.io.Serializable
import java.time.ZoneId
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.JobKt
import okhttp3.RequestBody

/** Shared screen actions over up to six captured values; [`$r8$classId`] selects the action. */
@Suppress("UNCHECKED_CAST")
internal class `ChatScreenKt$$ExternalSyntheticLambda71` : Function0<Any?> {
    /**
     * Ids 0 to 7 have their own branches; any other id, including the 8 set by the friend-relation
     * constructor, runs the final else branch.
     */
    @JvmField
    val `$r8$classId`: Int

    /**
     * Which type each of the six fields holds depends on the id, so a constructor paired with the
     * wrong id fails with ClassCastException inside invoke, not at construction.
     */
    @JvmField
    val `f$0`: Any?

    @JvmField
    val `f$1`: Any?

    @JvmField
    val `f$2`: Any?

    @JvmField
    val `f$3`: Any?

    @JvmField
    val `f$4`: Any?

    @JvmField
    val `f$5`: Any?

    constructor(
        pending: MutableState<*>,
        target: MutableState<*>,
        third: MutableState<*>,
        longState: MutableLongState,
        intState: MutableIntState,
        sixth: MutableState<*>,
    ) {
        // Stored out of argument order: longState goes into f$0 and intState into f$3, which is
        // where branch 6 reads them.
        `$r8$classId` = 6
        `f$1` = pending
        `f$2` = target
        `f$4` = third
        `f$0` = longState
        `f$3` = intState
        `f$5` = sixth
    }

    constructor(
        model: ChatViewModel,
        selectState: MutableState<*>,
        selection: MutableState<*>,
        callback: Function1<*, *>,
        forwardTarget: MutableState<*>,
        selectMode: MutableState<*>,
    ) {
        // Arguments are stored in order; branch 0 takes the notice sink from the model in f$0.
        `$r8$classId` = 0
        `f$0` = model
        `f$1` = selectState
        `f$2` = selection
        `f$3` = callback
        `f$4` = forwardTarget
        `f$5` = selectMode
    }

    constructor(
        state: CertState,
        slot: CertSlot,
        controller: CertController,
        scope: CoroutineScope,
        callback: Function1<*, *>,
        pickerSlot: MutableState<*>,
    ) {
        // pickerSlot goes into f$1 because branch 5 writes the chosen slot there.
        `$r8$classId` = 5
        `f$0` = state
        `f$2` = slot
        `f$4` = controller
        `f$5` = scope
        `f$3` = callback
        `f$1` = pickerSlot
    }

    constructor(
        first: Any?,
        second: Any?,
        state: MutableState<*>,
        fourth: Any?,
        callback: Function1<*, *>,
        extra: Serializable?,
        classId: Int,
    ) {
        // Fits branches 1 and 4: the state goes into f$1, the callback into f$3, and the
        // Serializable extra into f$5, which is a ZoneId for branch 1 and a String for branch 4.
        `$r8$classId` = classId
        `f$0` = first
        `f$2` = second
        `f$1` = state
        `f$4` = fourth
        `f$3` = callback
        `f$5` = extra
    }

    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        classId: Int,
    ) {
        // The sixth argument lands in f$3 and the fourth and fifth in f$4 and f$5, so callers must
        // pass values in this shifted order.
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
        `f$2` = third
        `f$4` = fourth
        `f$5` = fifth
        `f$3` = sixth
    }

    constructor(
        callback: Function1<*, *>,
        session: AccountSession,
        relation: FriendRelation,
        scope: CoroutineScope,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
    ) {
        // Id 8 has no branch of its own and runs else, which reads the fields in exactly this
        // layout.
        `$r8$classId` = 8
        `f$3` = callback
        `f$0` = session
        `f$4` = relation
        `f$5` = scope
        `f$1` = firstState
        `f$2` = secondState
    }

    constructor(
        scope: CoroutineScope,
        toggle: MutableState<*>,
        counter: MutableState<*>,
        session: AccountSession,
        loginSession: LoginSession,
        status: MutableState<*>,
    ) {
        // The session goes into f$5 and the loginSession into f$3, matching what branch 7 reads.
        `$r8$classId` = 7
        `f$0` = scope
        `f$1` = toggle
        `f$2` = counter
        `f$5` = session
        `f$3` = loginSession
        `f$4` = status
    }

    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> {
                val selectState = `f$1` as MutableState<*>
                val selection = `f$2` as MutableState<*>
                // Keeps the selected messages that MessageMenu.forwardable accepts. The flag it
                // needs comes from the f$3 callback, which must return a Boolean or null, or the
                // cast throws.
                val selected = chatScreenSelectedMessages(selectState, selection)
                // The limit, the skip notice and the filtering come from the view model; the f$3
                // callback gives the card allowance.
                val forwardable = (`f$0` as ChatViewModel).forwardableBy(selected, `f$3` as (Message) -> Boolean?)
                if (forwardable != null) {
                    (`f$4` as MutableState<Any?>).value = forwardable
                    chatScreenExitSelect(`f$5` as MutableState<*>, selection)
                }
                return Unit
            }
            1 -> {
                // An option without a time only sets the f$1 flag. An option with a time sets the
                // reminder in the f$5 zone, then invokes the f$2 callback.
                val at = (`f$0` as MessageReminders.Option).at
                if (at == null) {
                    (`f$1` as MutableState<Any?>).value = true
                } else {
                    AppGraph.Companion.`RemindSheet$set`(`f$4` as AccountSession, `f$3` as Function1<*, *>, `f$5` as ZoneId, at)
                    (`f$2` as Function0<*>).invoke()
                }
                return Unit
            }
            2 -> {
                val messages = `f$1` as SnapshotStateList<*>
                val elapsed = `f$2` as MutableLongState
                val chain = `f$0` as SendChain
                // Builds the pause step over the chain, the messages and the elapsed state, then
                // launches it on the f$4 scope together with onDone and the int counter. launch
                // returns at once, so the pause completes after invoke returns.
                val pause = `SendQueue$pause$2`(chain, messages, elapsed, null, 1)
                val scope = `f$4` as CoroutineScope
                val onDone = `f$5` as Function0<*>
                val count = `f$3` as MutableIntState
                JobKt.`launch$default`(
                    scope, null, null,
                    `AssistantMemoryScreenKt$AssistantMemoryScreen$memCall$1`(pause, onDone, false, count, null), 3
                )
                return Unit
            }
            3 -> {
                // Passes all six values straight to the file-chooser helper, with f$3 placed last.
                MathKt.`FileChooser$documents`(
                    `f$0` as WebCapabilities.FilePlan, `f$1` as MutableState<*>,
                    `f$2` as ManagedActivityResultLauncher<*, *>, `f$4` as ManagedActivityResultLauncher<*, *>,
                    `f$5` as FileChooseRequest, `f$3` as Function0<*>
                )
                return Unit
            }
            4 -> {
                val joining = `f$1` as MutableState<Any?>
                // The joining flag is a guard: it is set to true synchronously, before the launch,
                // so a second tap during a join does nothing. The coroutine runs on session.scope
                // using Dispatchers.Main.immediate and receives the joining state itself.
                if (!(joining.value as Boolean)) {
                    joining.value = true
                    val session = `f$2` as AccountSession
                    val immediate = Dispatchers.Main.immediate
                    val text = `f$5` as String
                    val flags = `f$4` as BooleanArray
                    val onJoined = `f$3` as Function1<*, *>
                    val preview = `f$0` as GroupEntryApi.QrPreview
                    val join = `GroupQrScreensKt$GroupJoinScreen$join$1`(session, flags, onJoined, preview, text, joining, null)
                    JobKt.`launch$default`(session.scope, immediate, null, join, 2)
                }
                return Unit
            }
            5 -> {
                val certState = `f$0` as CertState
                val photos = certState.photos
                val slot = `f$2` as CertSlot
                val photo = photos[slot] as CertPhoto?
                val status: CertPhotoStatus? = photo?.status
                // A slot whose photo is uploading ignores the tap, and a failed photo retries
                // through the controller on the f$5 scope. Any other status, including a slot with
                // no photo, stores the slot in the pickerSlot state, but only while the form is
                // not submitting.
                if (status !is CertPhotoStatus.Uploading) {
                    if (status is CertPhotoStatus.Failed) {
                        val controller = `f$4` as CertController
                        val retry = `AppRepository$refresh$2`(controller, slot, null, 16)
                        RequestBody.`InviteCertPage$launch`(`f$5` as CoroutineScope, `f$3` as Function1<*, *>, retry)
                    } else if (!certState.submitting) {
                        (`f$1` as MutableState<Any?>).value = slot
                    }
                }
                return Unit
            }
            6 -> {
                val pendingState = `f$1` as MutableState<*>
                val pending = pendingState.value as InvitePending?
                val target = `f$2` as MutableState<Any?>
                // When an InvitePending is present, only the target is cleared. Otherwise the
                // restart helper gets all six states plus a null.
                if (pending != null) {
                    target.value = null
                } else {
                    val last = `f$5` as MutableState<*>
                    FileHash.`LoginScreen$restart`(
                        pendingState, target, `f$4` as MutableState<*>,
                        `f$0` as MutableLongState, `f$3` as MutableIntState, last,
                        null
                    )
                }
                return Unit
            }
            7 -> {
                val toggle = `f$1` as MutableState<Any?>
                // The toggle is flipped and the counter is incremented before the launch, and the
                // task gets both the new generation and the counter itself. For example, a counter
                // at 4 becomes 5 and the task is handed 5, so each rapid toggle gives its task a
                // distinct generation.
                val enabled = !(toggle.value as Boolean)
                toggle.value = enabled
                val counter = `f$2` as MutableState<Any?>
                counter.value = (counter.value as Number).toInt() + 1
                val generation = (counter.value as Number).toInt()
                val session = `f$5` as AccountSession
                val loginSession = `f$3` as LoginSession
                val status = `f$4` as MutableState<*>
                val task = `PcLoginScreensKt$PcLoginScreen$3$2$1$3$1$1$1`(
                    session, loginSession, enabled, generation, counter, status, toggle, null
                )
                JobKt.`launch$default`(`f$0` as CoroutineScope, null, null, task, 3)
                return Unit
            }
            else -> {
                // Used for id 8 and any unhandled id. Builds the mark step from the callback,
                // session and relation, then passes it, both states and a fixed action built with
                // id 22 to the run helper on the f$5 scope.
                val session = `f$0` as AccountSession
                val relation = `f$4` as FriendRelation
                val callback = `f$3` as Function1<*, *>
                val mark = `ExpiredFiles$mark$2`(callback, session, relation, null, 8)
                val firstState = `f$1` as MutableState<*>
                val secondState = `f$2` as MutableState<*>
                val action = `WeChat$$ExternalSyntheticLambda1`(22)
                RequestBody.`ProfileScreen$run`(`f$5` as CoroutineScope, firstState, secondState, action, mark)
                return Unit
            }
        }
    }
}
