/*
 * A callable navigation action: kind 0 opens transfers, 1 opens the shared list, and any other
 * value opens the recent list.
 */
package im.app.ui.drive

internal class DriveNavAction(
    val nav: DriveNav,
    private val kind: Int
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> nav.openTransfers()
            1 -> nav.openList("shared")
            else -> nav.openList("recent")
        }
    }
}
