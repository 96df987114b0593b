/*
 * Routes every value emitted by an account session's flows to one handler, picked by the integer
 * kind given at construction. Each observe function builds a collector with its own kind and
 * collects one flow into it. Most handlers run inside session.safely under a descriptive label,
 * cast the value to the type their flow emits, and pass the ids they gather to session.org.ensure.
 */
package im.app

import im.app.push.VendorPush
import im.app.calendar.CalendarReminders
import im.core.model.CalendarEvent
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.GroupInfo
import im.core.model.TenantLink
import im.core.model.Message
import im.core.presentation.SummaryFormatter
import im.core.protocol.Notify
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the flows started by [AccountSession]; [kind] selects which handler runs for each value.
 */
internal class AccountSessionCollector(
    private val session: AccountSession,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A kind that matches none of the constants below hits no branch, so the value is dropped
        // silently.
        when (kind) {
            // The call and meeting kinds ignore the emitted value; any emission while the call or
            // meeting is active stops the audio player.
            KIND_CHAT_CALL -> { if (session.calls.active) session.graph.audioPlayer.stop() }
            KIND_CHAT_MEETING -> { if (session.meetings.active) session.graph.audioPlayer.stop() }
            KIND_HANDLE_NOTIFY -> session.safely("notify ${(value as Notify).event}") { handleNotify(value, session) }
            KIND_OBSERVE_SENDERS -> session.safely("ensure senders") {
                @Suppress("UNCHECKED_CAST")
                val loaded = value as Map<*, Message>
                // Both the senders of the loaded messages and the system user ids SummaryFormatter
                // finds in them are ensured, and duplicates are passed on as they are.
                val senders = loaded.values.map { it.senderId } + SummaryFormatter.systemUserIds(loaded.values.toList())
                session.org.ensure(senders)
            }
            KIND_OBSERVE_GROUPS -> session.safely("ensure group avatar members") {
                val loaded = value as List<*>
                // Every value must be a GroupInfo; the avatar member ids of all groups are
                // flattened into one list.
                val avatarMembers = loaded.map { it as GroupInfo }.flatMap { it.avatarMemberIds }
                session.org.ensure(avatarMembers)
            }
            KIND_OBSERVE_TENANT_LINKS -> session.safely("ensure linked members") { ensureLinked(session, value as List<*>) }
            KIND_OBSERVE_CONVERSATIONS -> session.safely("ensure conversation profiles") { ensureProfiles(session, value as List<*>) }
            KIND_OBSERVE_CALENDAR -> session.safely("calendar reminders") { reminderSync(session, value as List<*>) }
            KIND_OBSERVE_VENDOR_PUSH -> session.safely("push token") { register(session, value as VendorPush.Token) }
            // The emitted value is ignored, and reminderSync receives Unit instead of a list.
            KIND_CALENDAR_AFTER_SYNC -> session.safely("calendar reminders after sync") { reminderSync(session, Unit) }
        }
    }

    /** Selects the handler in [emit]. */
    companion object {
        /**
         * These values only need to be distinct, because each observe function passes one of them
         * to pick its branch in emit.
         */
        const val KIND_CHAT_CALL = 0
        const val KIND_OBSERVE_CALENDAR = 1
        const val KIND_CALENDAR_AFTER_SYNC = 2
        const val KIND_OBSERVE_CONVERSATIONS = 3
        const val KIND_OBSERVE_TENANT_LINKS = 4
        const val KIND_OBSERVE_GROUPS = 5
        const val KIND_OBSERVE_SENDERS = 6
        const val KIND_HANDLE_NOTIFY = 7
        const val KIND_CHAT_MEETING = 8
        const val KIND_OBSERVE_VENDOR_PUSH = 9
    }
}

/** The members of every tenant link the account can see. */
private suspend fun ensureLinked(session: AccountSession, links: List<*>) {
    session.org.ensure(links.flatMap { (it as TenantLink).memberIds })
}

/** The peers of the single chats in the conversation list. */
private suspend fun ensureProfiles(session: AccountSession, conversations: List<*>) {
    session.org.ensure(conversations.map { it as Conversation }.filter { it.type == ConvType.SINGLE }.map { it.peerId })
}

/** Re-arms the calendar reminder alarms from [events], or from the stored events when no list is given. */
private suspend fun reminderSync(session: AccountSession, events: Any) {
    val list = (events as? List<*>)?.map { it as CalendarEvent } ?: session.db.calendar.all()
    CalendarReminders.reschedule(session.appContext, session.userId, list)
}

/** Binds the vendor push token to the accounts on this device. */
private suspend fun register(session: AccountSession, token: VendorPush.Token) {
    session.graph.registerPush(token.channel, token.token)
}
