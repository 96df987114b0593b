package im.app

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Crash reports of this process: each uncaught exception (and each error logged with a
 * throwable) is written as a crash-<time>.txt file under [dir]; [latest] holds the newest one, which
 * feedback can attach and settings can clear.
 */
object CrashLog {
    /** One report: when it happened and its text. */
    class Entry(val at: Long, val text: String)

    @Volatile var dir: File? = null

    private val _latest = MutableStateFlow<Entry?>(null)
    val latest: StateFlow<Entry?> = _latest.asStateFlow()

    /** Loads the newest report left by an earlier run. */
    fun init(context: Context) {
        val folder = dir ?: File(context.filesDir, "crash").also { dir = it }
        val newest = folder.listFiles { f -> f.name.startsWith("crash-") }?.maxByOrNull { it.lastModified() } ?: return
        runCatching { _latest.compareAndSet(null, Entry(newest.lastModified(), newest.readText())) }
    }

    /** Records the crash, then lets the previous handler end the process. */
    fun handleUncaught(previous: Thread.UncaughtExceptionHandler?, thread: Thread, e: Throwable) {
        runCatching { recordJvm(thread, "uncaught", e) }
        previous?.uncaughtException(thread, e)
    }

    /** Writes one report for [e] on [thread]. */
    fun recordJvm(thread: Thread, message: String, e: Throwable) {
        val at = System.currentTimeMillis()
        val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(at))
        val text = "$time [${thread.name}] $message\n$stack"
        val folder = dir
        if (folder != null) {
            synchronized(this) {
                folder.mkdirs()
                File(folder, "crash-$at.txt").writeText(text)
            }
        }
        _latest.value = Entry(at, text)
    }

    /** Deletes every report. */
    fun clear() {
        synchronized(this) {
            dir?.listFiles { f -> f.name.startsWith("crash-") }?.forEach { it.delete() }
        }
        _latest.value = null
    }
}
