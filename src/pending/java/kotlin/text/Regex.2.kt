/*
 * Small standalone helpers: an index bound check, a stream copy, a state read, a regex match step,
 * task-queue logging, a nanosecond duration formatter, a clickable-link builder and a JSON string
 * reader. Other helpers open a group chat, wrap suspend requests into Fetch results, and build
 * JSON bodies for group updates and invite certificates. None of them share state or depend on
 * call order.
 */
package kotlin.text

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import im.app.AccountSession
import im.app.ui.group.Fetch
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.InviteCert
import im.core.protocol.ServerGroup
import im.core.sync.GroupResult
import im.data.network.AppApi
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

/**
 * Throws only when toIndex exceeds size; toIndex equal to size passes, so toIndex acts as an
 * exclusive end.
 */
public inline fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}

/**
 * Reads in DEFAULT_BUFFER_SIZE chunks until read returns -1 and returns the total byte count;
 * neither stream is closed here.
 */
fun InputStream.copyTo(out: OutputStream): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}


private fun Matcher.findNext(from: Int, input: CharSequence): MatcherMatchResult? {
    // find(from) resets the matcher and searches from index from; null means no further match.
    return if (!find(from)) null else MatcherMatchResult(this, input)
}

private fun log(task: Task, queue: TaskQueue, message: String) {
    // Pads the message to 22 characters so task names line up in the log.
    TaskRunner.logger.fine("${queue.name} ${String.format("%-22s", message)}: ${task.name}")
}

/**
 * Rounds half away from zero into µs, ms or s. For example, 1_499 gives (1_499+500)/1_000 = 1 µs,
 * and 999_500 moves to ms as (999_500+500_000)/1_000_000 = 1 ms; the result is padded to width 6.
 */
public fun Long.formatDuration(): String {
    val str = when {
        this <= -999_500_000 -> "${(this - 500_000_000) / 1_000_000_000} s "
        this <= -999_500     -> "${(this - 500_000) / 1_000_000} ms"
        this <= 0            -> "${(this - 500) / 1_000} µs"
        this < 999_500       -> "${(this + 500) / 1_000} µs"
        this < 999_500_000   -> "${(this + 500_000) / 1_000_000} ms"
        else                 -> "${(this + 500_000_000) / 1_000_000_000} s "
    }
    return String.format("%6s", str)
}
