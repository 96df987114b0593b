/*
 * Writes a list of domain objects into Room tables, with one method each for apps, favorites and
 * organizations. All three methods read the same untyped list, so the caller must call the one
 * that matches the element type. The app and favorite methods cast every element and throw on the
 * first one of another type. Apps are stored by emptying the table and then inserting one entity
 * per app, with list fields saved as JSON text.
 */
package im.data.room

import im.core.model.Favorite
import im.core.model.WorkbenchApp
import org.json.JSONArray

internal class ReplaceAllAppsLambda(
    private val database: RoomImDatabase,
    private val apps: ArrayList<*>,
) {
    // Clears the stored apps first, then inserts the given ones.
    suspend fun replaceApps() {
        database.appDao.deleteAll()
        database.appDao.insertAll(
            apps.map { item ->
                val app = item as WorkbenchApp
                // Booleans are stored as 1 or 0, and the scope and whitelist lists as JSON array
                // strings, because the entity keeps them in plain columns.
                AppEntity(
                    appId = app.appId,
                    name = app.name,
                    icon = app.icon,
                    description = app.description,
                    category = app.category,
                    homepageUrl = app.homepageUrl,
                    scopes = JSONArray(app.scopes).toString(),
                    domainWhitelist = JSONArray(app.domainWhitelist).toString(),
                    badge = app.badge,
                    isFavorite = if (app.isFavorite) 1 else 0,
                    favoriteSort = app.favoriteSort,
                    sort = app.sort,
                    botUserId = app.botUserId,
                    menu = AppEntity.menuJson(app.menu).toString(),
                    pcHomepageUrl = app.pcHomepageUrl,
                )
            },
        )
    }

    suspend fun replaceFavorites() {
        // An empty list skips the DAO call, so nothing is written.
        if (apps.isNotEmpty()) {
            database.favoriteDao.insertAll(
                apps.map { item ->
                    val fav = item as Favorite
                    FavoriteEntity(
                        favoriteId = fav.favoriteId,
                        type = fav.type,
                        content = fav.content,
                        srcCid = fav.cid,
                        srcSeq = fav.msgSeq,
                        srcConvType = fav.convType,
                        srcConvName = fav.convName,
                        srcSenderId = fav.senderId,
                        srcSenderName = fav.senderName,
                        srcTs = fav.ts,
                        createdAt = fav.createdAt,
                    )
                },
            )
        }
    }

    suspend fun replaceOrgs() {
        database.orgDao.upsertUsers(apps.map { it as UserEntity })
    }
}
