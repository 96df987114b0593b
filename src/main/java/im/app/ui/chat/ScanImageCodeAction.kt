/*
 * Starts a code decode for a viewer image at most once per key, then gives it a short window to
 * finish before the action sheet opens.
 */
package im.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import im.app.ImApplication
import im.core.presentation.ViewerImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Prepares detection for [image] (lazy, idempotent per [imageKey]) and waits up to 500ms for the
 * result, then marks the sheet ready.
 */
class ScanImageCodeAction(
    private val image: ViewerImage?,
    private val imageKey: String?,
    private val codes: SnapshotStateMap<String, CodeScan>,
    private val scope: CoroutineScope,
    private val app: ImApplication,
    private val direct: Boolean,
    private val context: Context,
    private val sheetReady: MutableState<Boolean>,
) {
    suspend fun run() {
        if (image == null) return
        // Without an image or a non-empty key, nothing is decoded and sheetReady is left
        // unchanged.
        if (imageKey.isNullOrEmpty()) return
        // Any existing entry (Pending, None or Found) means a decode has run or is running, so no
        // second one is launched.
        if (!codes.containsKey(imageKey)) {
            // Pending must be in place before waiting, because the filter accepts null and an
            // empty slot would end the wait immediately.
            codes[imageKey] = CodeScan.Pending
            val decode = DecodeImageCodeAction(
                app = app,
                image = image,
                direct = direct,
                codes = codes,
                imageKey = imageKey,
                context = context,
            )
            // The decode runs in the outer scope, so it keeps going after the timeout below gives
            // up.
            scope.launch { decode.run() }
        }
        val awaitResult = AwaitCodeResult(codes, imageKey)
        // On timeout the result is simply null and ignored, and the sheet opens either way.
        withTimeoutOrNull(500) {
            awaitResult.run()
        }
        sheetReady.value = true
    }
}
