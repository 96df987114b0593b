/*
 * Being a () -> Long, it fits wherever a no-argument time function is expected.
 */
package im.app.ui.container

// Clock used by the request gate: current wall time in milliseconds.
object GateClock : () -> Long {

    override fun invoke() = System.currentTimeMillis()
}
