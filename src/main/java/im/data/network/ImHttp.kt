/*
 * Bridges OkHttp's callback-based enqueue into a suspending call and defines sets of error codes
 * for refresh and request handling.
 */
package im.data.network

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.internal.connection.RealCall

/**
 * This holds every code in REQUEST_FATAL plus 2002.
 */
val REFRESH_FATAL = setOf(2002, 2003, 2010, 2021)

val REQUEST_FATAL = setOf(2003, 2010, 2021)

/**
 * The coroutine resumes with the response or the IOException. Cancelling the coroutine also
 * cancels the call.
 */
suspend fun RealCall.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // After cancellation the failure is dropped, because the coroutine is already
            // completing with a cancellation.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            // Closing the response here, and again in the resume handler, releases the body if
            // cancellation wins the race.
            if (cont.isCancelled) response.close()
            else cont.resume(response) { _, value, _ -> value.close() }
        }
    })
}
