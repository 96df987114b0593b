/*
 * Fetches groupApi.mine(), maps each entry with toModel, and upserts the list into db.
 */
package im.app

internal suspend fun AccountSession.syncServerGroups() {
    upsertServerGroups(db, groupApi.mine().map { it.toModel() })
}
