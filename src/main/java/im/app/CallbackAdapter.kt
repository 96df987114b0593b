/*
 * Lets one adapter class stand in for many single-argument lambdas, with classId choosing how the
 * incoming value is cast, converted and passed to the wrapped callback. Ids 0 to 23 treat the
 * argument as a Long and pass it on unchanged. Id 25 passes an announcement's id, 26 and 27 pass a
 * File, and any other id wraps a Uri. Every branch except 24 ignores the callback's return and
 * yields Unit.
 */
package im.app

import android.net.Uri
import im.app.ui.media.MediaPickResult
import im.core.model.Announcement
import java.io.File

/**
 * Forwards the received value to [function] in the way selected by [classId].
 */
internal class CallbackAdapter<T, R>(private val function: (T) -> R, private val classId: Int) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: T): R =
        when (classId) {
            // An argument of the wrong type throws ClassCastException at the explicit cast. The
            // casts to T and R are erased and unchecked, so they do no runtime check here.
            0 -> { function(((it as Long)) as T); Unit as R }
            1 -> { function(((it as Long)) as T); Unit as R }
            2 -> { function(((it as Long)) as T); Unit as R }
            3 -> { function(((it as Long)) as T); Unit as R }
            4 -> { function(((it as Long)) as T); Unit as R }
            5 -> { function(((it as Long)) as T); Unit as R }
            6 -> { function(((it as Long)) as T); Unit as R }
            7 -> { function(((it as Long)) as T); Unit as R }
            8 -> { function(((it as Long)) as T); Unit as R }
            9 -> { function(((it as Long)) as T); Unit as R }
            10 -> { function(((it as Long)) as T); Unit as R }
            11 -> { function(((it as Long)) as T); Unit as R }
            12 -> { function(((it as Long)) as T); Unit as R }
            13 -> { function(((it as Long)) as T); Unit as R }
            14 -> { function(((it as Long)) as T); Unit as R }
            15 -> { function(((it as Long)) as T); Unit as R }
            16 -> { function(((it as Long)) as T); Unit as R }
            17 -> { function(((it as Long)) as T); Unit as R }
            18 -> { function(((it as Long)) as T); Unit as R }
            19 -> { function(((it as Long)) as T); Unit as R }
            20 -> { function(((it as Long)) as T); Unit as R }
            21 -> { function(((it as Long)) as T); Unit as R }
            22 -> { function(((it as Long)) as T); Unit as R }
            23 -> { function(((it as Long)) as T); Unit as R }
            // Yields true only for a regular file that the callback answers false for. A directory
            // or missing path yields false without calling function, because && short-circuits.
            24 -> ((it as File).isFile && !(function(it) as Boolean)) as R
            25 -> {
                function(((it as Announcement).announcementId) as T)
                Unit as R
            }
            26 -> {
                function(((it as File)) as T)
                Unit as R
            }
            27 -> {
                function(((it as File)) as T)
                Unit as R
            }
            else -> {
                // Any unlisted classId lands here, so its argument must be a Uri; it is sent as a
                // one-element list inside MediaPickResult.
                function(MediaPickResult(listOf(it as Uri)) as T)
                Unit as R
            }
        }
}
