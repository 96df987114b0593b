/*
 * Process-wide logger: one replaceable sink that every log call goes through, and a check for
 * base URLs.
 */
package im.core.model

object ImLog {
    fun interface Sink {
        fun log(level: Char, tag: String, msg: String, e: Throwable?)
    }

    // Volatile so that a sink swapped on one thread is seen by callers on other threads; the
    // default sink drops every message.
    @Volatile
    @JvmField
    var sink: Sink = Sink { _, _, _, _ -> }

    fun i(tag: String, msg: String, e: Throwable? = null) = sink.log('I', tag, msg, e)
    fun w(tag: String, msg: String, e: Throwable? = null) = sink.log('W', tag, msg, e)
    fun e(tag: String, msg: String, e: Throwable? = null) = sink.log('E', tag, msg, e)

    /** baseUrl 是否像一个 http(s)://host[:port]/path 的合法输入 */
    @JvmStatic
    fun validBase(s: String?): Boolean {
        if (s.isNullOrEmpty()) return false
        val scheme = if (s.startsWith("https://")) "https://"
                     else if (s.startsWith("http://")) "http://"
                     else return false
        val host = s.substring(scheme.length)
        return s.endsWith('/') && host.indexOf('/') > 0 &&
                !s.contains('?') && !s.contains('#')
    }
}
