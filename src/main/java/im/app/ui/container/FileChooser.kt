/*
 * The page's file chooser: starts the one source the plan allows at once, otherwise offers camera,
 * album and documents in a sheet; what is picked (or nothing) answers the request.
 */
package im.app.ui.container

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import im.app.ui.components.ActionSheet
import im.app.ui.components.SheetAction
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.MediaPicker

@Composable
fun FileChooser(request: FileChooseRequest, onDismiss: () -> Unit) {
    val plan = request.plan
    // Set once a source is started, so closing the sheet then does not answer "nothing".
    val launched = remember(request) { mutableStateOf(false) }
    val media = remember(request) { mutableStateOf<MediaPickRequest?>(null) }
    val docsMany = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), WebFeaturesKtExternalSyntheticLambda0(request, onDismiss, 0))
    val docsOne = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), WebFeaturesKtExternalSyntheticLambda0(request, onDismiss, 1))
    LaunchedEffect(request) { fileChooserLaunch(plan, launched, media, docsMany, docsOne, request, onDismiss) }
    media.value?.let { pick -> MediaPicker(pick, WebFeaturesKtExternalSyntheticLambda0(request, onDismiss, 2)) }
    if (!plan.direct && !launched.value) {
        ActionSheet(
            { if (!launched.value) fileChooserFinish(request, onDismiss, null) },
            listOfNotNull(
                if (plan.camera) SheetAction("拍照") {
                    launched.value = true
                    media.value = MediaPickRequest(1, album = false, confirm = "使用照片")
                } else null,
                if (plan.album) SheetAction("从相册选择") { fileChooserAlbum(plan, launched, media) } else null,
                if (plan.documents) SheetAction("选择文件") { fileChooserDocuments(plan, launched, docsMany, docsOne, request, onDismiss) } else null,
            ),
        )
    }
}
