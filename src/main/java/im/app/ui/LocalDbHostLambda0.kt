/*
 * Bundles many small UI click handlers into one invokable object that holds up to three captured
 * values and a branch number. The classId picks the branch, and each branch casts first, second
 * and third to the types it expects. A value built with the wrong types therefore fails with a
 * ClassCastException only when invoked, not when constructed. Branches update Compose
 * MutableState, complete a pending picker or share request and then dismiss it, launch coroutine
 * actions on a supplied scope, or forward to a view model. invoke always returns Unit.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package im.app.ui

import android.content.ClipData
import android.content.Context
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.MainActivityKtExternalSyntheticLambda19
import im.app.locshare.LocationShareManager
import im.app.meeting.MeetingManager
import im.app.migrate.MigrateController
import im.app.migrate.startDisplay
import im.app.ui.announce.AnnouncementEntry
import im.app.ui.announce.setMutedFromState
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.AttachmentDraft
import im.app.ui.assistant.DiscardSourceTask
import im.app.ui.assistant.launchCatching
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.ChatViewModelAcceptFriend
import im.app.ui.components.NetImageState
import im.app.ui.components.SheetScope
import im.app.ui.components.Toasts
import im.app.ui.container.ContactPickRequest
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView
import im.app.ui.container.conversationPickerSheetFinish
import im.app.ui.container.PickItem
import im.app.ui.container.goBack
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.Downloaded
import im.app.ui.container.ScanFreeze
import im.app.ui.container.ScanRequest
import im.app.ui.container.ScanResult
import im.app.ui.container.ShareConfirmRequest
import im.app.ui.container.finishScanOverlay
import im.app.ui.container.fileChooserAlbum
import im.app.ui.media.MediaPickRequest
import im.app.ui.conversations.AppNotifyEntry
import im.app.ui.conversations.ConversationListEntryAction2
import im.app.ui.conversations.ConversationListEntryAction3
import im.app.ui.conversations.ConversationListEntryUnmarkAction
import im.app.ui.theme.Im
import im.core.jsapi.WebCapabilities
import im.core.model.ReactionCount
import im.core.presentation.AskForm
import im.core.presentation.CardUi
import im.core.presentation.LocateRetry
import im.core.presentation.LocationShareBar
import im.core.presentation.OrgPick
import im.core.presentation.UnreadJump
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantTurn
import im.core.protocol.ServerSticker
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs one of several captured UI actions, selected by [classId]. */
class LocalDbHostLambda0(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : () -> Any? {

    /**
     * Reorders the arguments so that the MutableState always lands in second, which is where
     * branches such as 4, 9 and 14 read it.
     */
    constructor(classId: Int, state: MutableState<*>, first: Any?, third: Any?) :
        this(first, state, third, classId)

    /**
     * Puts the state in second and the function in third, matching branches like 16 or 21 that
     * cast third to a callable or view model.
     */
    constructor(state: MutableState<*>, first: Any?, function: Function0<*>, classId: Int) :
        this(first, state, function, classId)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any classId not matched below, including negatives and values above 28, falls through to
        // the else branch, which treats the captures as a scope, an AppNotifyEntry and a session.
        when (classId) {
            0 -> {
                val state = second as MutableState<Boolean>
                val scope = first as CoroutineScope
                val graph = third as AppGraph
                // The flag is set before the launch, so the UI sees the rebuild as started even
                // before the coroutine is scheduled.
                state.value = true
                scope.launch(block = RebuildLocalDbAction(graph))
            }

            1 -> {
                // The migrate controller comes from the application's graph, so first must be the
                // ImApplication instance rather than a plain Context.
                val controller = (first as ImApplication).graph.migrate
                val session = second as AccountSession
                // When a migration is already busy, no new one starts, but the navigation at the
                // end of this branch still runs.
                if (!controller.busy) {
                    val ips = try {
                        // For example, with wlan0 up and holding two addresses and lo being
                        // loopback, only the two wlan0 addresses reach the IPv4 pick; runCatching drops
                        // any interface whose status query throws.
                        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                        (
                            interfaces
                                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                                .flatMap { it.inetAddresses.toList() }
                        ).filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
                    } catch (e: Exception) {
                        // Any failure while listing interfaces is treated the same as finding no
                        // usable address.
                        emptyList()
                    }
                    // An empty result sets the state to NoLan directly instead of starting a flow.
                    if (ips.isEmpty()) {
                        controller._state.value = MigrateController.State.NoLan
                    } else {
                        controller.launch(session) { controller.startDisplay(this, session, ips) }
                    }
                }
                (third as NavHostController).navigate("me/migrate/flow")
            }

            2 -> {
                // Only the OPEN_MAP tap is handled here; every other tap value is stored in
                // snapshot for the composable to react to.
                val sharing = first as LocationShareBar
                val snapshot = second as MutableState<Any?>
                val locationShare = third as LocationShareManager
                val tapped = sharing.tap
                if (tapped == LocationShareBar.Tap.OPEN_MAP) {
                    locationShare.openMap()
                } else {
                    snapshot.value = tapped
                }
            }

            3 -> {
                val clipboard = first as ClipboardManager
                val inviter = second as String
                val ui = third as MeetingManager.Ui
                val m = ui.meeting
                // The invite text is built from the inviter, the meeting title and the meeting
                // number formatted by CardUi, and it goes through the Compose clipboard.
                clipboard.setText(
                    AnnotatedString(
                        inviter + "邀请你参加会议：${m.title}\n会议号：${CardUi.format(m.meetingNo)}"
                    )
                )
                Toasts.show("邀请信息已复制")
            }

            4 -> {
                val scope = first as CoroutineScope
                val state = second as MutableState<Any?>
                val account = third as AccountSession
                scope.launch { runCatching { setMutedFromState(account, state as MutableState<Boolean>) } }
            }

            5 -> {
                val onForm = first as (AskForm) -> Unit
                val ask = second as AssistantAsk
                var form = third as AskForm
                // Works on the question at the form's current index; if that index has no
                // question, the form is passed on unchanged.
                val i = form.index
                val q = ask.questions.getOrNull(i)
                if (q != null) {
                    val d = form.drafts[i]
                    // A multi-choice question only flips otherOn and keeps its selections; a
                    // single-choice one gets a copy built from an empty list and true. For
                    // example, at index 1 with multi true and otherOn false, draft 1 becomes
                    // otherOn true.
                    val nd = if (q.multi) d.copy(otherOn = !d.otherOn) else d.copy(emptyList(), true)
                    // The drafts list is copied before the slot is replaced, so the incoming form
                    // object is left untouched.
                    form = form.copy(drafts = form.drafts.toMutableList().also { it[i] = nd })
                }
                onForm(form)
            }

            6 -> {
                val images = first as List<AttachmentDraft>
                val onPreview = second as (List<ViewerImage>, Int) -> Unit
                val a = third as AttachmentDraft
                // The preview covers only attachments with a local path, and the index is counted
                // within that filtered list. With drafts [A without a path, B, C] and C tapped,
                // imgs is [B, C] and idx is 1.
                val imgs = images.filter { it.localPath.isNotEmpty() }
                val idx = imgs.indexOfFirst { it.key == a.key }
                // If the tapped attachment has no local path it is missing from imgs, idx is -1
                // and nothing opens.
                if (idx >= 0) {
                    onPreview(imgs.map { ViewerImage(0L, 0L, it.url, localPath = it.localPath, name = it.name) }, idx)
                }
            }

            7 -> {
                val turn = second as AssistantTurn
                (first as AssistantViewModel).answerAsk(turn.id, third as AssistantAsk, emptyList())
            }

            8 -> {
                val scope = first as CoroutineScope
                val account = second as AccountSession
                val model = third as AssistantViewModel
                // Uses launchCatching instead of launch: the session's app list refresh.
                scope.launchCatching { account.apps.refresh() }
            }

            9 -> {
                val focusManager = first as FocusManager
                val kbd = third as SoftwareKeyboardController?
                focusManager.clearFocus()
                // Focus is cleared and the keyboard hidden before the flag is set; a null keyboard
                // controller just skips hiding.
                if (kbd != null) kbd.hide()
                (second as MutableState<Boolean>).value = true
            }

            10 -> {
                (first as AssistantViewModel).act(second as AssistantTurn, third as AssistantAction, false)
            }

            11 -> {
                (first as (AssistantTurn, AssistantAction) -> Unit).invoke(second as AssistantTurn, third as AssistantAction)
            }

            12 -> {
                val text = first as String?
                val model = second as AssistantViewModel
                val ids = third as List<AttachmentDraft>
                // A null text clears the model's input; a non-null text leaves the input as it is.
                if (text == null) model.input = ""
                ids.forEach { att ->
                    if (model.drafts.removeAll { value -> value == att }) {
                        if (att.localPath.isNotEmpty()) {
                            // Maps the URL to the local file and reports the image size before any
                            // upload starts.
                            model.localImages[att.url] = att.localPath
                            model.imageDecoded(att.width, att.height, att.url)
                        }
                        val original = att.source
                        if (original != null) {
                            // The send runs on the account's scope rather than a screen scope, and
                            // only when the attachment carries a source.
                            model.account.scope.launch { DiscardSourceTask(model, original).run() }
                        }
                    }
                }
            }

            13 -> {
                val sheets = first as SheetScope
                val onPicked = second as Function1<*, *>
                val time = third as TimePickerState
                // Closes the sheet and hands it a handler built from the picked callback and the
                // time state, for the sheet to run on close.
                sheets.close { MainActivityKtExternalSyntheticLambda19(25, onPicked, time)() }
            }

            14 -> {
                (second as MutableState<Any?>).value = null
                val sticker = third as ServerSticker
                val model = first as ChatViewModel
                model.viewModelScope.launch { model.stickerCall { ChatViewModelAcceptFriend(model, sticker.stickerId, 1).run() as String? } }
            }

            15 -> {
                (first as ChatViewModel).unreadJump.value = null
                (second as MutableState<Any?>).value = third as UnreadJump.Pill
            }

            16 -> {
                val retry = first as LocateRetry
                val pending = retry.pending
                // The pending flag is consumed in every case. If it was set, the version counter
                // is bumped to force a reload; otherwise older messages are loaded.
                retry.pending = false
                if (pending) {
                    val dataVersion = second as MutableState<Int>
                    dataVersion.value += 1
                } else {
                    (third as ChatViewModel).loadOlder()
                }
            }

            17 -> {
                (first as Context).getSystemService(android.content.ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("qr", third as String))
                (second as MutableState<Any?>).value = null
                Toasts.show("已复制")
            }

            18 -> {
                val select = first as ((String) -> Unit)?
                val r = second as ReactionCount
                val onLongPress = third as () -> Unit
                // A non-null select handler receives the reaction's emoji; without one, the tap is
                // treated as a long press.
                if (select != null) select(r.emoji) else onLongPress()
            }

            19 -> {
                val st = first as NetImageState
                val file = second
                val then = third as () -> Unit
                // Retries when the image failed or no file is available yet, and runs the
                // follow-up only when a file exists and loading did not fail.
                if (st.failed || file == null) st.retry() else then()
            }

            20 -> {
                (second as MutableState<Boolean>).value = false
                (third as MutableState<Any?>).value = first as Downloaded
            }

            21 -> {
                goBack(
                    first as ContainerController,
                    third as () -> Unit,
                    second as MutableState<ContainerWebView?>,
                )
            }

            22 -> {
                val e = first as OrgPick.DeptEntry
                val go = second as () -> Unit
                val pick = third as () -> Unit
                if (e.enterable) go() else pick()
            }

            23 -> {
                // Completes the request with the current checked list, then runs the dismiss
                // callback.
                val checked = (second as MutableState<List<Nothing>>).value
                (first as ContactPickRequest).result.complete(checked)
                (third as () -> Unit)()
            }

            24 -> {
                conversationPickerSheetFinish(
                    first as ConversationPickRequest,
                    second as () -> Unit,
                    third as List<PickItem>,
                    null,
                )
            }

            25 -> {
                (second as ShareConfirmRequest).result.complete(first as String)
                (third as () -> Unit)()
            }

            26 -> {
                val selection = second as MutableState<ScanFreeze?>
                val repeats = selection.value
                // With more than one frozen code, only the selection is cleared. With one code or
                // none, the scan finishes as Cancelled; for example, 2 codes clear the selection,
                // while 1 code cancels.
                if ((repeats?.codes?.size ?: 0) > 1) {
                    selection.value = null
                } else {
                    finishScanOverlay(first as ScanRequest, third as () -> Unit, ScanResult.Cancelled)
                }
            }

            27 -> {
                fileChooserAlbum(
                    first as WebCapabilities.FilePlan,
                    second as MutableState<Boolean>,
                    third as MutableState<MediaPickRequest?>,
                )
            }

            28 -> {
                val scope = first as CoroutineScope
                val account = second as AccountSession
                val entry = third as AnnouncementEntry
                scope.launch(block = ConversationListEntryAction2(account, entry))
            }

            else -> {
                val scope = first as CoroutineScope
                val entry = second as AppNotifyEntry
                val account = third as AccountSession
                scope.launch(block = ConversationListEntryAction3(entry, account))
                // The unmark action runs only when the entry has something to unmark, and it goes
                // on the account's scope, not the caller's.
                if (entry.toUnmark.isNotEmpty()) {
                    account.scope.launch(block = ConversationListEntryUnmarkAction(entry, account))
                }
            }
        }
        return Unit
    }
}
