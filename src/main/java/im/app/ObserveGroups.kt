/*
 * Sends every snapshot of stored groups to the avatar-member collector, suspending while it
 * collects.
 */
package im.app

internal suspend fun AccountSession.observeGroups() = db.groups.observeAll().collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_GROUPS))
