/*
 * Returns the same System.currentTimeMillis value as GateClock, but as a distinct object.
 */
package im.app.ui.container

// Clock used by the rate limiter: current wall time in milliseconds.
object LimiterClock : () -> Long {

    override fun invoke() = System.currentTimeMillis()
}
