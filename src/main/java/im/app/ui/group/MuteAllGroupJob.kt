/*
 * Sets mute-all for one group. A failure is reported twice: its text goes into slot 0 of the
 * shared array, and the same text is thrown.
 */
package im.app.ui.group

import im.app.AccountSession
import im.core.sync.setMuteAll
import im.core.sync.GroupResult

/** 切换全员禁言；失败时记下错误文案并抛出。 */
internal class MuteAllGroupJob(
    private val muteFailure: Array<String?>,
    private val account: AccountSession,
    private val groupId: Long,
) {
    suspend operator fun invoke(muted: Boolean) {
        // The slot is cleared first, so an old message never survives a later success.
        muteFailure[0] = null
        val r = account.client.groups.call { setMuteAll(account.client.groups, groupId, muted) }
        if (r is GroupResult.Failed) {
            muteFailure[0] = groupError(r, false)
            // error throws an IllegalStateException carrying the text just stored.
            error(muteFailure[0]!!)
        }
    }
}
