/*
 * Keeps the media files, pending collection, its iterator and current element, picks, last result
 * and label of PhotoStamp.downloads across suspensions, re-entering downloads on each resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.media

import im.app.media.MediaFiles
import im.core.presentation.FilePicks
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FilePickSourcesDownloadsContinuation(
    private val owner: PhotoStamp,
    continuation: Continuation<Any?>?,
) : ContinuationImpl(continuation) {
    // Values kept across suspension points of downloads.
    var mediaFiles: MediaFiles? = null
    var pending: Collection<*>? = null
    var iterator: Iterator<*>? = null
    var current: Any? = null
    var picks: FilePicks? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        // Flags label's sign bit before calling downloads again with null for both leading
        // arguments.
        return owner.downloads(null, null, this)
    }
}
