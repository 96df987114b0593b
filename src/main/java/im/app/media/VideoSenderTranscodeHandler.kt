/*
 * A callback taking an optional Throwable. It cancels the progress poller job held in the shared
 * ref. It then posts a coroutine to the main looper that cancels the transformer, ignoring
 * anything that cancel throws.
 */
package im.app.media

import android.os.Handler
import android.os.Looper
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class VideoSenderTranscodeHandler(
    private val poller: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val transformer: Transformer,
) : (Throwable?) -> Unit {
        override fun invoke(it: Throwable?) {
            poller.element?.cancel(); Handler(Looper.getMainLooper()).post { scope.launch { runCatching { transformer.cancel() } } }
        }
    }
