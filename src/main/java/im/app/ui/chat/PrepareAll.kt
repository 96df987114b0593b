package im.app.ui.chat

import android.net.Uri

import im.app.media.PreparedImage

import kotlin.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

/** Prepare every picked image in parallel (capped by [gate]), videos aligned as null; order kept. */
internal suspend fun CoroutineScope.prepareAll(
    uris: List<Uri>,
    videos: Set<Uri>,
    gate: Semaphore,
    model: ChatViewModel,
    original: Boolean,
): List<Result<PreparedImage>?> = uris.map { uri ->
    if (uri in videos) null
    else async { prepareImage(model, gate, uri, original) }
}.map { deferred -> deferred?.await() }
