/*
 * The steps AccountSessionStartCollector runs when the long connection comes up or stops: pulling
 * the account's own profile and settings, the meeting in progress, calendar and stickers, the
 * identity list of a personal identity, friend requests and active calls, and handing a stop on
 * to the graph as an identity loss or a logout notice.
 */
package im.app

import im.app.push.VendorPush
import im.core.presentation.IdentityLoss
import im.data.network.UserDto

/** The account's own user row, as the server has it now. */
internal suspend fun syncProfile(session: AccountSession) = session.safely("profile sync") {
    SignedInUpsertAction(session, session.userApi.http.get("/users/me", UserDto.serializer(), emptyMap()).toModel()).run()
}

internal suspend fun syncSettings(session: AccountSession) = NotifySettingsStarter(session).run()

/** The meeting in progress, fetched again after the connection was lost. */
internal suspend fun syncMeetings(session: AccountSession) = session.safely("meeting sync") {
    session.meetings.refresh(session.meetings.epoch)
}

internal fun syncCalendar(session: AccountSession) = session.calendar.requestSync()

internal fun syncStickers(session: AccountSession) = session.stickers.requestSync()

internal fun syncPersonalIdentity(session: AccountSession) = session.graph.requestIdentityRefresh()

/** Friend requests that arrived while offline. */
internal suspend fun refreshPending(session: AccountSession) = session.safely("friend requests") {
    session.friends.refreshRequests()
}

/** Calls that started or ended while offline. */
internal suspend fun refreshStatus(session: AccountSession) = session.safely("call status") {
    session.calls.checkActive()
}

internal suspend fun stoppedByLoss(session: AccountSession, loss: IdentityLoss) = session.graph.loseIdentity(session, loss)

internal suspend fun stoppedWithMessage(session: AccountSession, message: String) = session.graph.endSession(message, session)

internal suspend fun AccountSession.groupsRefresh() = syncServerGroups()

internal suspend fun AccountSession.refreshServerApps(): Unit = apps.refresh()

internal suspend fun AccountSession.refreshServerBlocked(): Unit = blocks.refresh()

internal suspend fun AccountSession.refreshServerOrgs() {
    org.revalidate()
}

internal suspend fun AccountSession.refreshServerAnnouncementMute(): Unit = announcements.loadMuted()

/** A new vendor push token goes to the server for every account on this device. */
internal suspend fun AccountSession.onPushToken(token: VendorPush.Token?) {
    if (token != null) AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_VENDOR_PUSH).emit(token)
}

/** After a calendar sync the reminder alarms follow the stored events. */
internal suspend fun AccountSession.runNotificationStartupSyncFinal() =
    AccountSessionCollector(this, AccountSessionCollector.KIND_CALENDAR_AFTER_SYNC).emit(Unit)

/** Asks the server with this session's token; a session it no longer accepts is ended by the graph. */
internal fun AccountSession.checkForceLogout() = graph.requestIdentityRefresh()
