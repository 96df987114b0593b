/*
 * reenter restarts a container run from a blank state. It cancels the pending start job, disposes
 * the controller, then clears every dialog, picker, web-feature request, loading filter and
 * announcement setting. After that it destroys the web view and calls launchStart with the same
 * starting array, so the new start takes the old job's slot. back is a separate guard for leaving
 * the task editor: it does nothing while saving, and otherwise either asks to discard or leaves.
 */
package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import im.core.presentation.AssistantTaskDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Resets the container state and starts the app again. */
fun reenter(
    starting: Array<Job?>,
    controller: ContainerController,
    web: MutableState<ContainerWebView?>,
    scope: CoroutineScope,
    applicationContext: Context,
) {
    starting[0]?.cancel()
    controller.dispose()
    controller.reveal.gen++
    controller.modal = null
    controller.contactPicker = null
    controller.orgMemberPicker = null
    controller.conversationPicker = null
    controller.shareConfirm = null
    controller.scan = null
    controller.imagePick = null
    controller.videoSource = null
    controller.videoPick = null
    controller.preview = null
    controller.location = null
    val features = controller.web
    features.fileChoose = null
    features.permissionAsk = null
    features.downloaded = null
    val loading = controller.loading
    loading.keep = null
    loading.skipNames = null
    loading.roots(null)
    controller.navButton = null
    controller.canGoBack = false
    controller.progress = 0
    // With no app, the title becomes an empty string.
    controller.title = controller.app?.name ?: ""
    val board = controller.announcements
    board.listOpen = false
    board.detailId = null
    board.webUrl = null
    board.shown = emptySet()
    board.showing = null
    board.popupRound.clear()
    // trySend queues a new announcement request without suspending.
    board.requests.trySend(Unit)
    web.value?.destroy()
    // Nulled after destroy so nothing reuses the destroyed view; loadUrlIntoWeb attaches a new
    // view only when web.value is null.
    web.value = null
    launchStart(
        applicationContext = applicationContext,
        web = web,
        controller = controller,
        scope = scope,
        starting = starting,
    )
}

/** Leaves the task editor, asking first when the draft was changed. */
fun back(
    draft: AssistantTaskDraft,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    current: MutableState<AssistantTaskDraft>,
    confirmDiscard: MutableState<Boolean>,
) {
    if (!saving.value) {
        // Any difference from the original draft opens the discard confirmation instead of
        // leaving.
        if (current.value != draft) {
            confirmDiscard.value = true
        } else {
            onBack()
        }
    }
}
