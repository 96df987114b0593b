/*
 * Turns each of three picker result shapes into one optional list of uris and passes it, with the
 * request and dismiss callback, to fileChooserFinish.
 */
package im.app.ui.container

import android.net.Uri

import im.app.ui.media.MediaPickResult

/**
 * Hands the picked files back to the file chooser request; [classId] selects
 * whether the result is a list of uris, a single uri or a media pick result.
 */
internal class WebFeaturesKtExternalSyntheticLambda0(
    val request: FileChooseRequest,
    val dismiss: () -> Unit,
    val classId: Int,
) : (Any?) -> Unit {
    /**
     * The List<Uri> cast can only check List at runtime because of type erasure, hence the
     * suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?) {
        when (classId) {
            0 -> {
                val uris = result as List<Uri>
                // An empty selection becomes null, so an empty list and a missing result reach
                // fileChooserFinish alike.
                fileChooserFinish(request, dismiss, uris.ifEmpty { null })
            }
            1 -> {
                // A null uri stays null; otherwise it is wrapped in a one-element list.
                val uri = result as Uri?
                fileChooserFinish(request, dismiss, if (uri != null) listOf(uri) else null)
            }
            else -> {
                val picked = result as MediaPickResult?
                fileChooserFinish(request, dismiss, picked?.uris)
            }
        }
    }
}
