/*
 * Deletes the temp file behind a camera capture URI on the IO dispatcher, swallowing any Throwable
 * after logging it.
 */
package im.app.media

import android.net.Uri

import im.core.model.ImLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort removal of the temp file backing a camera capture; failures are only logged.
 */
suspend fun MediaFiles.discardCameraSource(uri: Uri) {
    withContext(Dispatchers.IO) {
        try {
            // A null from cameraFileOf means nothing is deleted.
            cameraFileOf(uri)?.delete()
        } catch (e: Throwable) {
            ImLog.sink.log('W', "MediaFiles", "discard camera source failed", e)
        }
    }
}
