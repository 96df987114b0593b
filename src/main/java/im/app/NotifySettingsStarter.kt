/*
 * Loads notification settings once, wrapped in session.safely under the label "notify settings".
 */
package im.app

internal class NotifySettingsStarter(
    private val session: AccountSession,
) {
    suspend fun run() {
        session.safely("notify settings") {
            session.notifySettings.load()
        }
    }
}
