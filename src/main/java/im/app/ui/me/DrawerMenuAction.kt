/*
 * Defers a drawer menu entry: invoking it picks one of the MeEntries actions by kind and passes
 * that action to the callback instead of running it, so the callback decides when or whether it
 * runs.
 */
package im.app.ui.me

import im.app.ui.home.MeEntries

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

class DrawerMenuAction(
    val callback: Function1<Function0<Unit>, Unit>,
    val entries: MeEntries,
    val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Kinds 0 to 6 map to profile, favorites, downloads, reminders, feedback, settings and QR;
        // any other value opens work status.
        return when (this.kind) {
            0 -> this.callback(
                this.entries.profile as Function0<Unit>
            )

            1 -> this.callback(
                this.entries.favorites as Function0<Unit>
            )

            2 -> this.callback(
                this.entries.downloads as Function0<Unit>
            )

            3 -> this.callback(
                this.entries.reminders as Function0<Unit>
            )

            4 -> this.callback(
                this.entries.help as Function0<Unit>
            )

            5 -> this.callback(
                this.entries.settings as Function0<Unit>
            )

            6 -> this.callback(
                this.entries.qr as Function0<Unit>
            )

            else -> this.callback(
                this.entries.status as Function0<Unit>
            )
        }
    }
}
