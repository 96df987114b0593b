/*
 * Acts as a download progress callback that writes Fetch.Loading into state, and both variants
 * behave the same. For example, (300, 0) with content.size 1000 sets Loading(300, 1000).
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.protocol.FileContent

internal class FilePreviewFetchLambda(
    private val content: FileContent,
    private val state: MutableState<Any?>,
    private val variant: Int
) : Function2<Long, Long, Unit> {
    override fun invoke(
        downloaded: Long,
        total: Long
    ) {
        // A non-positive total falls back to the size known from the message.
        when (variant) {
            0 -> state.value = Fetch.Loading(downloaded, if (total <= 0L) content.size else total)
            else -> state.value = Fetch.Loading(downloaded, if (total <= 0L) content.size else total)
        }
    }
}
