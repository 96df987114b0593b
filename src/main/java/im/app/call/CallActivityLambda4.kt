/*
 * Implements many small no-argument click and action handlers behind one Function0 type, picking
 * the behaviour by classId and reading its inputs from four untyped slots. Each secondary
 * constructor puts its arguments into slots in the order the matching branch of invoke expects,
 * and some of them also fix classId. Inside invoke, each branch casts the slots back to concrete
 * types, so a slot order that does not match its branch fails with a ClassCastException at call
 * time. Many branches only write Compose MutableState values or hand work to a coroutine scope,
 * and they do this synchronously on the caller's thread.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app.call

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import androidx.media3.exoplayer.ExoPlayer
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.LocalDbHostLambda0
import im.app.ui.announce.ackWithToast
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.deleteSession
import im.app.ui.assistant.deleteTask
import im.app.ui.assistant.launchCatching
import im.app.ui.login.inviteStepApply
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.ScrollToStart
import im.app.ui.chat.animateClose
import im.app.ui.chat.InputPanel
import im.app.ui.chat.MdLinkHit
import im.app.ui.chat.VideoControls
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.Toasts
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickItem
import im.app.ui.container.conversationPickerSheetFinish
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.ShareConfirmRequest
import im.app.ui.container.complete
import im.app.ui.conversations.openFileHelperSafely
import im.app.ui.drive.exportForChatAndForward
import im.app.ui.drive.DriveItemMenu
import im.app.ui.me.AccountTagsViewModel
import im.app.ui.media.FilePickerLambda6
import im.app.ui.location.mapUnavailableReason
import im.core.model.Announcement
import im.core.model.Favorite
import im.core.model.InviteSummary
import im.core.model.PersonTag
import im.core.model.User
import im.core.presentation.AskForm
import im.core.presentation.AssistantUi
import im.core.presentation.CalendarDraft
import im.core.presentation.InviteOutcome
import im.core.presentation.LocalSearch
import im.core.presentation.MentionText
import im.core.presentation.OrgSelection
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantAskOption
import im.core.protocol.AssistantCite
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.AssistantTurn
import im.data.network.AssistantApi
import kotlinx.coroutines.launch

/**
 * Holds the branch selector and the four captured values. Which type each slot holds depends
 * entirely on classId, and none of these is checked until invoke runs.
 */
class CallActivityLambda4(
    val classId: Int,
    val slot0: Any?,
    val slot1: Any?,
    val slot2: Any?,
    val slot3: Any?,
) : Function0<Any?> {
    /**
     * Puts the state argument last, in slot3, because most branches keep the MutableState they
     * write there.
     */
    constructor(
        i: Int,
        state: MutableState<*>,
        o: Any?,
        o1: Any?,
        o2: Any?,
    ) : this(i, o, o1, o2, state)
    /**
     * Fixes classId to 9, giving slot0 the recording flag, slot1 the context, slot2 the permission
     * launcher and slot3 the input-panel state, which is the layout branch 9 reads.
     */
    constructor(
        context: android.content.Context,
        launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
        state: MutableState<*>,
        state1: MutableState<*>,
    ) : this(9, state1 as Any?, context, launcher, state)
    /**
     * Puts the context in slot1, where the permission checks in branches such as 0 and 3 look for
     * it.
     */
    constructor(
        context: android.content.Context,
        o: Any?,
        o1: Any?,
        state: MutableState<*>,
        i: Int,
    ) : this(i, o, context, o1, state)
    /**
     * Fixes classId to 22, giving slot0 the scope, slot1 the session, slot2 the second state and
     * slot3 the in-flight flag state.
     */
    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        session: im.app.AccountSession,
        scope: kotlinx.coroutines.CoroutineScope,
    ) : this(22, scope, session, state1, state)
    constructor(
        o: Any?,
        o1: Any?,
        o2: Any?,
        o3: Any?,
        i: Int,
    ) : this(i, o, o1, o2, o3)
    /**
     * Same as the plain constructor except that o2 and o3 trade places, giving slot2 = o3 and
     * slot3 = o2. The boolean only selects this overload.
     */
    constructor(
        o: Any?,
        o1: Any?,
        o2: Any?,
        o3: Any?,
        i: Int,
        z: Boolean,
    ) : this(i, o, o1, o3, o2)

    /**
     * Returns Unit from every branch except 15, which returns the view it builds.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val manager = slot0 as CallManager
                // Turning the camera back on needs CAMERA permission, while turning it off goes
                // straight to toggleCamera.
                if (manager.state.value?.cameraOff == true) {
                    val lambda = CallManagerLambda0(manager, 1)
                    if (androidx.core.content.ContextCompat.checkSelfPermission(slot1 as android.content.Context, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // If permission is missing, the pending action is first stored in the
                        // slot3 state and then the permission request is launched, so the action
                        // is saved before the result comes back.
                        lambda.invoke()
                    } else {
                        (slot3 as MutableState<Any?>).value = lambda
                        (slot2 as androidx.activity.compose.ManagedActivityResultLauncher<String, *>).launch(android.Manifest.permission.CAMERA)
                    }
                } else {
                    manager.toggleCamera()
                }
                return Unit
            }
            1 -> {
                // Sets the slot3 flag to true before launching, and the launched block receives
                // that same state.
                true.also { (slot3 as MutableState<Any?>).value = it }
                (slot0 as kotlinx.coroutines.CoroutineScope).launch {
                    ackWithToast(slot1 as suspend (Long) -> Unit, slot2 as Announcement, slot3 as MutableState<Boolean>)
                }
                return Unit
            }
            2 -> {
                val option = slot3 as AssistantAskOption
                val ask = slot1 as AssistantAsk
                var form = slot2 as AskForm
                val label = option.label
                val questions = ask.questions
                val index = form.index
                // An index outside the questions list leaves the form unchanged, but the form is
                // still passed to the callback below. drafts[index] assumes drafts has an entry
                // for every question index.
                val qq = questions.getOrNull(index)
                if (qq != null) {
                    val drafts = form.drafts
                    val draft = drafts[index]
                    if (!qq.multi) {
                        // A single-choice answer replaces any earlier choice with just this label,
                        // then moves to the next question. With three questions, index 1 becomes
                        // 2, while index 2 stays on the last question.
                        val draft2 = draft.copy(listOf(label), false)
                        val mutableList = drafts.toMutableList()
                        mutableList[index] = draft2
                        form = form.copy(drafts = mutableList)
                        if (index < questions.lastIndex) {
                            form = form.copy(index = index + 1)
                        }
                    } else {
                        val contains = draft.choices.contains(label)
                        val choices = draft.choices
                        // A multi-choice answer toggles the label. If the choices are [A, B],
                        // tapping B leaves [A] and tapping C gives [A, B, C].
                        val draft3 = draft.copy(choices = if (contains) choices - label else choices + label)
                        val mutableList2 = drafts.toMutableList()
                        mutableList2[index] = draft3
                        form = form.copy(drafts = mutableList2)
                    }
                }
                (slot0 as Function1<AskForm?, Unit>).invoke(form)
                return Unit
            }
            3 -> {
                val model = slot0 as AssistantViewModel
                val voiceMode = model.voiceMode
                // Turning voice mode off needs no checks. Turning it on runs the slot3 action
                // first and then sets the flag, and without RECORD_AUDIO permission it only
                // launches the request and leaves voice mode off.
                if (voiceMode) {
                    false.also { model.voiceMode = it }
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(slot1 as android.content.Context, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    (slot3 as Function0<Unit>).invoke()
                    true.also { model.voiceMode = it }
                } else {
                    (slot2 as androidx.activity.compose.ManagedActivityResultLauncher<String, *>).launch(android.Manifest.permission.RECORD_AUDIO)
                }
                return Unit
            }
            4 -> {
                // Branches 4 and 5 run the same queued operation on a session or on a task, chosen
                // by the last argument, 2 or 3.
                (slot0 as kotlinx.coroutines.CoroutineScope).launchCatching { deleteSession(slot2 as AssistantSession, slot1 as AssistantApi, slot3 as SnapshotStateList<AssistantSession>) }
                return Unit
            }
            5 -> {
                (slot0 as kotlinx.coroutines.CoroutineScope).launchCatching { deleteTask(slot2 as AssistantTask, slot1 as AssistantApi, slot3 as SnapshotStateList<AssistantTask>) }
                return Unit
            }
            6 -> {
                // A tap with no URL does nothing.
                val text = (slot0 as MdLinkHit).tapped?.url ?: return Unit
                // A link that parses as a citation number opens the matching cite from this turn.
                // If no cite has that number, nothing happens, and any other link opens as a web
                // page.
                val n = AssistantUi.citeNumber(text)
                if (n != null) {
                    val cite = (slot1 as AssistantTurn).cites.firstOrNull { it.n == n }
                    if (cite != null) {
                        (slot2 as Function1<AssistantCite, Unit>).invoke(cite)
                    }
                } else {
                    (slot3 as AssistantPageNav).openWeb.invoke(text)
                }
                return Unit
            }
            7 -> {
                (slot3 as MutableState<Any?>).value = null
                (slot0 as AssistantViewModel).act(slot1 as AssistantTurn, slot2 as AssistantAction, true)
                // The slot3 state is cleared before the action runs, so whatever it held is closed
                // by the time act is called.
                return Unit
            }
            8 -> {
                val model = slot0 as CalendarEditViewModel
                val current = slot1 as CalendarDraft
                // Taps are ignored while saving. An edited draft that differs from the original
                // sets the slot3 flag instead of leaving, and an unchanged draft runs the slot2
                // exit action directly.
                if (!model.saving) {
                    if (current != model.original) {
                        (slot3 as MutableState<Any?>).value = true
                    } else {
                        (slot2 as Function0<Unit>).invoke()
                    }
                }
                return Unit
            }
            9 -> {
                (slot3 as MutableState<Any?>).value = InputPanel.NONE
                val state = slot0 as MutableState<Any?>
                // Closes any input panel, then toggles the recording flag. Without RECORD_AUDIO
                // permission it only launches the request, so the flag stays false until the user
                // taps again.
                if (state.value as Boolean) {
                    false.also { state.value = it }
                } else {
                    var enabled: Boolean
                    if (androidx.core.content.ContextCompat.checkSelfPermission(slot1 as android.content.Context, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        enabled = true
                    } else {
                        (slot2 as androidx.activity.compose.ManagedActivityResultLauncher<String, *>).launch(android.Manifest.permission.RECORD_AUDIO)
                        return Unit
                    }
                    enabled.also { state.value = it }
                }
                return Unit
            }
            10 -> {
                val state = slot3 as MutableState<Any?>
                // Takes the current mention state with its text replaced by slot1. The input and
                // the mention state are reset only when send reports success, so a failed send
                // keeps the draft.
                val mentionText = (state.value as MentionText).copy(slot1 as String)
                if ((slot0 as ChatViewModel).send(mentionText)) {
                    TextFieldValue().also { (slot2 as MutableState<Any?>).value = it }
                    MentionText().also { state.value = it }
                }
                return Unit
            }
            11 -> {
                val state = slot3 as MutableState<Any?>
                // When the slot3 flag is set, it is cleared and the emoji panel opens. If the
                // emoji panel is already showing, focus returns to the text field. Otherwise focus
                // is cleared and the emoji panel opens.
                if (state.value as Boolean) {
                    false.also { state.value = it }
                    (slot0 as androidx.compose.ui.focus.FocusManager).clearFocus()
                    (slot2 as MutableState<Any?>).value = InputPanel.EMOJI
                } else if ((slot2 as MutableState<Any?>).value == InputPanel.EMOJI) {
                    (slot1 as androidx.compose.ui.focus.FocusRequester).requestFocus()
                } else {
                    (slot0 as androidx.compose.ui.focus.FocusManager).clearFocus()
                    (slot2 as MutableState<Any?>).value = InputPanel.EMOJI
                }
                return Unit
            }
            12 -> {
                (slot3 as MutableState<Int?>).value = 0
                (slot1 as MutableState<Any?>).value = true
                (slot0 as kotlinx.coroutines.CoroutineScope).launch { ScrollToStart(slot2 as androidx.compose.foundation.lazy.LazyListState) }
                return Unit
            }
            13 -> {
                animateClose(slot0 as kotlinx.coroutines.CoroutineScope, slot3 as MutableState<Boolean>, slot1 as androidx.compose.animation.core.Animatable<Float, *>, slot2 as Function0<Unit>)
                return Unit
            }
            14 -> {
                // Play or pause the viewer's player; an ended video starts again from the beginning.
                val pl = (slot3 as MutableState<ExoPlayer?>).value
                if (pl != null) {
                    if (pl.isPlaying) pl.pause() else {
                        if ((slot2 as MutableState<Boolean>).value) pl.seekTo(0L)
                        pl.play()
                    }
                }
                (slot1 as VideoControls).touch()
                return Unit
            }
            15 -> {
                // The new view is stored in slot3 and also returned to the caller.
                val controller = slot0 as ContainerController
                val composable = ContainerWebView(slot1 as android.content.Context, controller, slot2 as kotlinx.coroutines.CoroutineScope)
                (slot3 as MutableState<Any?>).value = composable
                return composable
            }
            16 -> {
                // Picking a single member finishes the picker with a one-element selection holding
                // that user's id.
                (slot3 as MutableState<Any?>).value = true
                (slot1 as OrgMemberPickRequest).complete(OrgSelection(listOf(slot0 as User)))
                (slot2 as Function0<Unit>).invoke()
                return Unit
            }
            17 -> {
                // Acts in order of priority: it clears the slot3 flag if set, otherwise it clears
                // a non-empty search text, otherwise it stores slot0 into slot2. A null slot0
                // leaves everything as it was.
                if ((slot3 as MutableState<Any?>).value as Boolean) {
                    false.also { (slot3 as MutableState<Any?>).value = it }
                } else {
                    val state1 = slot1 as MutableState<Any?>
                    if ((state1.value as String).length > 0) {
                        "".also { state1.value = it }
                    } else {
                        val l = (slot0 as Long?) ?: return Unit
                        l.also { (slot2 as MutableState<Any?>).value = it }
                    }
                }
                return Unit
            }
            18 -> {
                (slot3 as MutableState<Any?>).value = true
                (slot1 as OrgMemberPickRequest).complete(slot0 as OrgSelection)
                (slot2 as Function0<Unit>).invoke()
                return Unit
            }
            19 -> {
                conversationPickerSheetFinish(slot1 as ConversationPickRequest, slot2 as Function0<Unit>, slot3 as List<PickItem>, slot0 as List<String>)
                return Unit
            }
            20 -> {
                // The text is read when the user taps, not when the handler is built, so the
                // latest input is what goes to the sheet's close callback.
                val value = (slot3 as MutableState<Any?>).value as String
                val after = LocalDbHostLambda0(value, slot1 as ShareConfirmRequest, slot2 as Function0<Unit>, 25)
                (slot0 as ImBottomSheetScope).close { after() }
                return Unit
            }
            21 -> {
                val hit = slot0 as LocalSearch.Hit
                // A hit with exactly one match opens the conversation at that message's seq.
                // Several matches open it with the slot3 query string instead.
                if (hit.count == 1) {
                    (slot1 as Function2<Long, Long?, Unit>).invoke(hit.cid, hit.seq)
                } else {
                    (slot2 as Function2<Long, String?, Unit>).invoke(hit.cid, slot3 as String?)
                }
                return Unit
            }
            22 -> {
                // The slot3 flag blocks a second launch while one is running. It is set to true
                // before launching, and the block receives that same state.
                if (!((slot3 as MutableState<Any?>).value as Boolean)) {
                    true.also { (slot3 as MutableState<Any?>).value = it }
                    (slot0 as kotlinx.coroutines.CoroutineScope).launch { openFileHelperSafely(slot1 as AccountSession, slot3 as MutableState<Boolean>, slot2 as MutableState<(Any?) -> Any?>) }
                }
                return Unit
            }
            23 -> {
                val after = FilePickerLambda6(slot1 as Function2<Any?, Any?, Any?>, slot3 as MutableState<Any?>, slot2 as MutableState<Any?>, 1)
                (slot0 as ImBottomSheetScope).close { after() }
                return Unit
            }
            24 -> {
                // Copies the selected ids into a list before clearing the slot3 state, and the
                // work then runs on the session's own scope.
                val targets = (slot0 as Set<Long>).toList()
                (slot3 as MutableState<Any?>).value = null
                (slot1 as AccountSession).scope.launch { exportForChatAndForward(slot1 as AccountSession, targets, slot2 as DriveItemMenu) }
                return Unit
            }
            25 -> {
                (slot0 as Function1<Any?, Any?>).invoke(FilePickerLambda6(7, slot1 as AccountSession, slot2 as MediaFiles, slot3 as Favorite, false))
                return Unit
            }
            26 -> {
                // A non-null reason means the map cannot be used: the optional slot0 fallback runs
                // if given, otherwise the reason is shown as a toast. When maps are available, a
                // false stored privacy flag sets the slot3 state and the slot2 action is skipped.
                val reason = mapUnavailableReason(slot1 as android.content.Context)
                if (reason != null) {
                    val function = slot0 as (() -> Unit)?
                    if (function != null) {
                        function.invoke()
                    } else {
                        Toasts.show(reason)
                    }
                } else if (!(slot1 as android.content.Context).getSharedPreferences("amap", 0).getBoolean("privacy_agreed", false)) {
                    (slot3 as MutableState<Any?>).value = true
                } else {
                    (slot2 as Function0<Unit>).invoke()
                }
                return Unit
            }
            27 -> {
                val state = slot3 as MutableState<Any?>
                val summary = slot0 as InviteSummary
                // Removes the rejected invite by id. With two pending invites the other one stays
                // and the screen is kept. Rejecting the last one gives an empty list and sends the
                // user back to login, with the same message string in both cases.
                val updated = (state.value as List<InviteSummary>).filter { it.inviteId != summary.inviteId }
                val outcome: InviteOutcome = if (updated.isEmpty()) {
                    InviteOutcome.BackToLogin("\u5df2\u62d2\u7edd\u9080\u8bf7")
                } else {
                    InviteOutcome.Stay(updated, "\u5df2\u62d2\u7edd\u9080\u8bf7")
                }
                inviteStepApply(slot1 as (String?) -> Unit, state as MutableState<List<InviteSummary>>, slot2 as MutableState<InviteSummary?>, outcome)
                return Unit
            }
            28 -> {
                (slot3 as MutableState<Any?>).value = null
                val viewModel = slot0 as AccountTagsViewModel
                val tag = slot1 as PersonTag
                // The slot3 state is cleared first. While a delete is running, further taps only
                // clear it, and busy is set before launching so a quick second tap cannot start
                // another delete.
                if (!viewModel.busy) {
                    viewModel.setBusy(true)
                    viewModel.delete(tag, slot2 as String)
                }
                return Unit
            }
            else -> {
                // Reached for classId 29 and above, or any value not listed. When the helper does
                // not handle the event, a positive counter is decreased by one and slot2 is
                // cleared, so a counter of 2 becomes 1. At zero the slot0 exit action runs.
                if (!((slot3 as MutableState<Any?>).value as Boolean)) {
                    val state = slot1 as MutableIntState
                    if (state.intValue > 0) {
                        state.intValue -= 1
                        (slot2 as MutableState<Any?>).value = null
                    } else {
                        (slot0 as Function0<Unit>).invoke()
                    }
                }
                return Unit
            }
        }
    }
}
