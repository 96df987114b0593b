/*
 * The account's workbench apps: the list of GET /apps kept in the apps table (refreshIfStale asks
 * again only when the last refresh is older than the given age), the system and security bots that
 * come with it, whether one app is visible to the user (GET /apps/{id}), the one-time auth code an
 * app is opened with (POST /apps/{id}/auth-code) and the badge an app sets (PUT /apps/{id}/badge).
 */
package im.app

import android.content.Context
import im.core.jsapi.ContainerUrl
import im.core.model.ApiException
import im.core.model.WorkbenchApp
import im.data.network.AppApi
import im.data.network.AppDto
import im.data.network.AuthCodeDto
import im.data.room.RoomImDatabase
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AppRepository(
    private val db: RoomImDatabase,
    private val api: AppApi,
    private val context: () -> Context,
) {
    private val systemBots = MutableStateFlow<Set<Long>>(emptySet())
    private val securityBotIds = MutableStateFlow<Set<Long>>(emptySet())

    @Volatile
    private var refreshedAt = 0L

    /** Loads the app list and the bots from the server into the apps table. */
    suspend fun refresh() {
        val list = api.listWithSystemBots()
        db.apps.replaceAll(list.apps)
        systemBots.value = list.systemBotUserIds.toSet()
        securityBotIds.value = list.securityBotUserIds.toSet()
        refreshedAt = System.currentTimeMillis()
    }

    /** Refreshes unless the last refresh is younger than [maxAgeMs]. */
    suspend fun refreshIfStale(maxAgeMs: Long) {
        if (System.currentTimeMillis() - refreshedAt >= maxAgeMs) refresh()
    }

    fun observeSystemBots(): Flow<Set<Long>> = systemBots

    suspend fun securityBots(): Set<Long> {
        if (refreshedAt == 0L) runCatching { refresh() }
        return securityBotIds.value
    }

    /**
     * Whether the user may open [appId]: Visible with the app as the server has it now, Denied when
     * the server refuses it (7000, 7001, 7005), Unknown when the server cannot be reached.
     */
    suspend fun checkVisible(appId: Long): AppAccess = try {
        AppAccess.Visible(api.http.get("/apps/$appId", AppDto.serializer()).toModel())
    } catch (e: ApiException) {
        if (e.code == 7000 || e.code == 7001 || e.code == 7005) AppAccess.Denied else throw e
    } catch (e: IOException) {
        AppAccess.Unknown
    }

    /** The app when the user may open it, else null. */
    suspend fun ensureVisible(appId: Long): WorkbenchApp? = (checkVisible(appId) as? AppAccess.Visible)?.app

    /** A one-time code the app's page hands to its own server to learn who opened it. */
    suspend fun authCode(appId: Long): AuthCodeDto =
        api.http.post("/apps/$appId/auth-code", null, AuthCodeDto.serializer(), true)

    /** The page of [appId] at [path], with a fresh auth code. */
    suspend fun resolveUrl(appId: Long, path: String): String {
        val app = when (val access = checkVisible(appId)) {
            is AppAccess.Visible -> access.app
            AppAccess.Denied -> throw ApiException(7005)
            AppAccess.Unknown -> throw IOException("network unavailable")
        }
        val code = authCode(appId)
        return ContainerUrl.build(app.homepageUrl, code.code, appId, path, code.tenantId)
    }

    /** Sets the badge of [appId] on the server and in the apps table. */
    suspend fun setBadge(appId: Long, count: Int) {
        api.http.put("/apps/$appId/badge", buildJsonObject { put("count", count) }, JsonObject.serializer())
        db.apps.setBadge(appId, count)
    }

    private fun AppDto.toModel() = WorkbenchApp(
        appId = appId, name = name, icon = icon, description = description, category = category,
        homepageUrl = homepageUrl, scopes = scopes, domainWhitelist = domainWhitelist, badge = badge,
        isFavorite = isFavorite == 1, favoriteSort = favoriteSort, sort = sort, botUserId = botUserId,
        menu = menu.map { it.toModel() }, pcHomepageUrl = pcHomepageUrl,
    )
}
