/*
 * Holds one set of meeting settings and sends them for a given meeting id through the manager's
 * api, passing null flags through as nulls.
 */
package im.app.meeting

class SettingsUpdate(
    private val manager: MeetingManager,
    private val title: String,
    private val muteOnJoin: Boolean?,
    private val allowUnmuteSelf: Boolean?,
    private val locked: Boolean?,
) {
    suspend operator fun invoke(id: Long) =
        manager.api.updateSettings(id, title, muteOnJoin, allowUnmuteSelf, locked)
}
