/*
 * Caps the messages a mini-app may send: at most 30 in any 60-second window.
 */
package im.core.jsapi

class SendRateLimiter {
    private val sent = ArrayDeque<Long>()

    /** Takes [permits] from the window, or returns false and takes none when they do not fit. */
    @Synchronized
    fun tryAcquire(permits: Int): Boolean {
        val now = System.currentTimeMillis()
        while (sent.isNotEmpty() && now - sent.first() >= 60_000L) sent.removeFirst()
        if (sent.size + permits > 30) return false
        repeat(permits) { sent.addLast(now) }
        return true
    }
}
