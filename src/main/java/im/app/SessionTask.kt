/*
 * Runs one start-up step as a no-argument suspend function, so callers can invoke it directly;
 * steps that do not load anything yield Unit.
 */
package im.app

import im.core.protocol.AssistantUsage
import im.core.sync.SendChain
import im.data.network.ImHttp

// One session start-up step, chosen by classId; steps that load data return it.
internal class SessionTask(
    private val session: AccountSession,
    private val classId: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Several ids repeat a call (1, 3 and 11 refresh friends; 7 and 13 refresh apps), and any
        // id outside 0 to 22, negatives included, takes the else branch.
        when (classId) {
            0 -> session.notifySettings.load()
            1 -> session.friends.refreshAll()
            2 -> session.postFileHelper()
            3 -> session.friends.refreshAll()
            4 -> return session.db.conversations.all()
            5 -> session.friends.loadSyncedFlag()
            6 -> session.org.revalidate()
            7 -> session.apps.refresh()
            8 -> session.announcements.loadMuted()
            9 -> session.blocks.load()
            10 -> session.messageReminders.loadAndSchedule()
            11 -> session.friends.refreshAll()
            12 -> session.calls.checkActive()
            13 -> session.apps.refresh()
            14 -> session.blocks.refresh()
            15 -> session.announcements.refresh()
            16 -> session.friends.refreshTenantLinks()
            17 -> session.org.revalidate()
            18 -> session.announcements.refresh()
            19 -> {
                // Requests usage with no query parameters and decodes the body with the
                // AssistantUsage serializer.
                return session.assistant.lock.http.get("/assistant/usage", AssistantUsage.serializer(), emptyMap())
            }
            20 -> return session.userApi.clearWorkStatus()
            21 -> return session.orgAdmin.api.admins()
            22 -> return session.orgAdmin.api.joinInvites(1)
            else -> return session.orgAdmin.api.leftUsers()
        }
        // Steps without their own return reach here, so the result is Unit rather than null.
        return Unit
    }
}
