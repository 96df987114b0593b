/*
 * A logging callback interface with one replaceable, process-wide sink and a check for base URLs.
 */
package im.core.model

fun interface ImLog {
    fun onLog(level: String, tag: String, msg: String, anomaly: Boolean)

    companion object {
        // Volatile so that a sink swapped on one thread is seen by callers on other threads; the
        // default sink drops every message.
        @Volatile
        @JvmStatic
        var sink: ImLog = ImLog { _, _, _, _ -> }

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
}
