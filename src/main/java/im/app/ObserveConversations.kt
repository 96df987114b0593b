/*
 * Passes every snapshot of all stored conversations to the profile-ensuring collector, suspending
 * while it collects.
 */
package im.app

internal suspend fun AccountSession.observeConversations() = db.conversations.observeAll().collect(AccountSessionCollector(this, AccountSessionCollector.KIND_OBSERVE_CONVERSATIONS))
