/*
 * Wraps media image preparation so callers share one concurrency cap and get each outcome back as
 * a value.
 */
package im.app.ui.chat

import android.net.Uri

import im.app.media.PreparedImage
import im.app.media.prepareImage

import kotlin.Result

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Prepares one picked image while holding a permit of [gate]. A failed item yields
 *  Result.failure instead of throwing. */
internal suspend fun prepareImage(
    model: ChatViewModel,
    gate: Semaphore,
    uri: Uri,
    original: Boolean,
): Result<PreparedImage> =
    gate.withPermit {
        // Catching here keeps one image's exception from cancelling the other async preparations
        // that prepareAll awaits.
        runCatching {
            model.media.prepareImage(uri, original)
        }
    }
