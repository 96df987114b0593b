/*
 * Reads the member list once, maps it to user ids and hands them all to session.org.ensure in one
 * call. An empty list still makes the call with an empty id list.
 */
package im.app.ui.group

import androidx.compose.runtime.State
import im.app.AccountSession
import im.core.model.GroupMember
import kotlin.coroutines.cancellation.CancellationException

/** Ensures the org data of every listed member, ignoring any failure. */
suspend fun ensureGroupMembers(session: AccountSession, members: State<List<GroupMember>>) {
    try {
        session.org.ensure(members.value.map { it.userId })
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {}
}
