/*
 * Cancellation callback, shaped for resume's onCancellation, that closes a session delivered too
 * late.
 */
package im.data.network

import kotlin.coroutines.CoroutineContext

internal val closeSessionOnCancel: (
    cause: Throwable,
    value: OkHttpTransport.OkHttpSession,
    context: CoroutineContext
) -> Unit =
    { _, s, _ ->
        s.close(1000, "cancelled")
    }
