/*
 * Receives the reject broadcast from the incoming-call notification and hangs up the logged-in
 * account's call while it is still ringing.
 */
package im.app.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import im.app.AppGraph
import im.app.ImApplication

/** Handles the "reject" action on the incoming-call notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "im.app.call.REJECT") return
        val app = context.applicationContext as ImApplication
        val account = (app.graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account
        val calls = account?.calls
        // A missing account, no call, or any phase other than INCOMING falls through to only
        // dismissing notification 62001.
        if (calls != null && calls.state.value?.phase == CallManager.Phase.INCOMING) {
            calls.hangup(null)
        } else {
            context.getSystemService(NotificationManager::class.java)?.cancel(62001)
        }
    }
}
