/*
 * Runs one background decode of a viewer image's code and stores the outcome in a shared snapshot
 * map keyed per image. ScanImageCodeAction seeds that slot with Pending and launches this, while
 * AwaitCodeResult watches the slot for a final value.
 */
package im.app.ui.chat

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import im.app.ImApplication
import im.core.model.ImLog
import im.core.presentation.ViewerImage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes [image]'s 二维码 on [Dispatchers.Default] and publishes the result into [codes] under
 * [imageKey]. A failed or empty decode publishes [CodeScan.None].
 *
 * On cancellation the *Pending* marker is cleared before re-throwing, so the slot doesn't stick
 * and the next visit to this image starts a new decode.
 */
class DecodeImageCodeAction(
    private val app: ImApplication,
    private val image: ViewerImage,
    private val direct: Boolean,
    private val codes: SnapshotStateMap<String, CodeScan>,
    private val imageKey: String,
    private val context: Context,
) {
    suspend fun run() {
        val text = try {
            val file = fileOf(app, image, direct)
            // Only the decode moves to Default, while fileOf still runs on the caller's
            // dispatcher.
            withContext(Dispatchers.Default) {
                detectQrText(context, file)
            }
        } catch (e: CancellationException) {
            codes.remove(imageKey)
            throw e
        } catch (e: Exception) {
            // Any other failure, including one from fileOf, is logged and then treated like a
            // decode that found no code.
            ImLog.sink.log('W', "ImageViewer", "decode failed", e)
            null
        }
        // Only null or zero-length text becomes None, so a blank result such as " " is still
        // published as Found(" ").
        codes[imageKey] = if (text == null || text.isEmpty()) CodeScan.None else CodeScan.Found(text)
    }
}
