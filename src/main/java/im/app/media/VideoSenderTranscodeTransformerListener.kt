/*
 * Holds the shared poller job reference and the continuation a transcode waits on, with no
 * behavior of its own.
 */
package im.app.media

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

internal class VideoSenderTranscodeTransformerListener(
    val poller: Ref.ObjectRef<Job?>,
    val cont: CancellableContinuation<Unit>,
)
