/*
 * Hands one long-connection notify to the session's handler for its event: calls and meetings
 * first, then live location sharing and the calendar (a change pulls the calendar's sync). Events no
 * handler knows are dropped.
 */
package im.app

import im.app.call.onCallNotify
import im.core.protocol.Notify

internal suspend fun handleNotify(n: Notify, session: AccountSession) {
    if (session.onCallNotify(n)) return
    when (n.event) {
        "location_share.changed" -> session.applyLocationShareChanged(n)
        "location_share.position" -> session.applyLocationSharePosition(n)
        "calendar.changed" -> session.calendar.requestSync()
    }
}
