/*
 * Counts a session's unsent items using its database file and key.
 */
package im.app

import im.core.sync.countUnsent

internal fun AppGraph.unsentCount(session: AccountSession) =
    countUnsent(session.dbFile, session.dbKey)
