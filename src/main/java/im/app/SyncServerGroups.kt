/*
 * Fetches groupApi.mine(), maps each entry with toModel, and upserts the list into db.
 */
package im.app

import im.core.sync.upsertServerGroups

internal suspend fun AccountSession.syncServerGroups() {
    db.upsertServerGroups(groupApi.mine().map { it.toModel() })
}
