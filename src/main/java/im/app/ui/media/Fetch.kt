/*
 * A file fetch is missing, loading with done and total counts, failed, expired, cancelled, or
 * ready with its file.
 */
package im.app.ui.media

import java.io.File

/** States of fetching a file. */
sealed interface Fetch {
    data object Missing : Fetch
    data class Loading(val done: Long, val total: Long) : Fetch {
        /** Percent done, or null while the total is unknown. */
        val percent: Int? get() = if (total > 0L) (done * 100 / total).toInt() else null
    }
    data object Failed : Fetch
    data object Expired : Fetch
    data object Cancelled : Fetch
    data class Ready(val file: File) : Fetch
}
