/*
 * Passes the database a fixed action keyed by the message's localId, to run as one transaction.
 */
package im.app.ui.chat

import im.app.ui.group.GroupSettingsScreen19Action
import im.core.model.Message

/** Runs the message update for [m] inside a database transaction. */
suspend fun ChatViewModel.runTranscribe(m: Message) {
    val database = account.db
    database.transaction(GroupSettingsScreen19Action(database, m.localId, false, null))
}
