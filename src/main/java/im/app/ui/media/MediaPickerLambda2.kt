/*
 * Completes a media pick from either a multi-select result (id 0) or a single-select result (any
 * other id). Both paths build the picked set with mediaPickerPicked and hand it to
 * mediaPickerFinish together with state and callback. Empty or null results leave everything
 * unchanged.
 */
package im.app.ui.media

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Finishes the pick with the chosen uris (id 0) or with a single chosen uri (otherwise). */
internal class MediaPickerLambda2(
    private val request: MediaPickRequest,
    private val context: Context,
    private val state: MutableState<Any?>,
    private val callback: MutableState<Any?>,
    private val `$id`: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (`$id`) {
            // An empty list means the picker was cancelled, so nothing is finished.
            0 -> { val uris = p1 as List<Uri>
                if (uris.isNotEmpty()) {
                    // Keeps at most request.max uris; with max 9 and 12 picked, only the first 9
                    // go on.
                    mediaPickerFinish(state, callback, mediaPickerPicked(request, context, uris.take(request.max)))
                }
            }
            else -> { val uri = p1 as Uri?
                if (uri != null) {
                    // The single uri is wrapped in a list so both paths share one finish call.
                    mediaPickerFinish(state, callback, mediaPickerPicked(request, context, listOf(uri)))
                }
            }
        }
    }
}
