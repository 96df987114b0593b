/*
 * Chooses what to start from a FilePlan, and only when the plan is direct. The camera takes
 * priority, then the album, and otherwise document picking goes through fileChooserDocuments.
 */
package im.app.ui.container

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import im.app.ui.media.MediaPickRequest
import im.core.jsapi.WebCapabilities.FilePlan

/**
 * Opens the picker the file plan asks for directly: camera, album or documents.
 */
internal fun fileChooserLaunch(
    plan: FilePlan,
    launched: MutableState<Boolean>,
    media: MutableState<MediaPickRequest?>,
    docsMany: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    docsOne: ManagedActivityResultLauncher<Array<String>, Uri?>,
    req: FileChooseRequest,
    dismiss: () -> Unit,
) {
    // A plan that is not direct starts nothing here.
    if (!plan.direct) return
    // The camera wins even when album is also set, because of the early return.
    if (plan.camera) {
        launched.value = true
        media.value = MediaPickRequest(1, album = false, confirm = "\u4f7f\u7528\u7167\u7247")
        return
    }
    if (plan.album) {
        fileChooserAlbum(plan, launched, media)
        return
    }
    fileChooserDocuments(plan, launched, docsMany, docsOne, req, dismiss)
}

/** Opens the album for the file chooser: one picture, or several when the page allows it. */
internal fun fileChooserAlbum(plan: FilePlan, launched: MutableState<Boolean>, media: MutableState<MediaPickRequest?>) {
    launched.value = true
    media.value = MediaPickRequest(if (plan.multiple) 9 else 1, camera = false)
}

/** Opens the system document picker for the plan's types; a picker that cannot start answers nothing. */
internal fun fileChooserDocuments(
    plan: FilePlan,
    launched: MutableState<Boolean>,
    docsMany: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    docsOne: ManagedActivityResultLauncher<Array<String>, Uri?>,
    req: FileChooseRequest,
    dismiss: () -> Unit,
) {
    launched.value = true
    val types = plan.mimeTypes.ifEmpty { listOf("*/*") }.toTypedArray()
    runCatching { if (plan.multiple) docsMany.launch(types) else docsOne.launch(types) }
        .onFailure { fileChooserFinish(req, dismiss, null) }
}
