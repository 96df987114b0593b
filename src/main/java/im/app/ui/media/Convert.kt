/*
 * Lists the states a media conversion can be in: working, downloading with done and total counts,
 * ready with a file, expired, or failed.
 */
package im.app.ui.media

import im.core.presentation.ConvertError
import java.io.File

/** States of converting a media file. */
sealed interface Convert {
    data object Working : Convert
    data class Downloading(val done: Long, val total: Long) : Convert {
        /** Percent done, or null while the total is unknown. */
        val percent: Int? get() = if (total > 0L) (done * 100 / total).toInt() else null
    }
    data class Ready(val html: Boolean, val file: File, val address: String) : Convert
    data class Expired(val known: Boolean) : Convert
    data class Failed(val error: ConvertError, val retry: Boolean = false) : Convert
}
