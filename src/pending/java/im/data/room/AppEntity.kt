/*
 * Stores one workbench app as a Room row and rebuilds the WorkbenchApp model, turning text columns
 * back into structured fields as it maps.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.huawei.hmf.tasks.helpers.j
import im.core.model.WorkbenchApp
import org.json.JSONArray

/** 工作台应用。 */
@Entity(tableName = "workbench_app")
data class AppEntity(
    @PrimaryKey val appId: Long,
    val name: String,
    val icon: String,
    val description: String,
    val category: String,
    val homepageUrl: String,
    val scopes: String,
    val domainWhitelist: String,
    val badge: Int,
    val isFavorite: Int,        // 1/0
    val favoriteSort: Int,
    val sort: Int,
    val botUserId: Long,
    val menu: String,           // JSON 数组
    val pcHomepageUrl: String   // PC 端首页 URL
) {
    /**
     * Only an isFavorite of exactly 1 becomes true, so 0 and 2 both give false. Scopes and
     * domainWhitelist go through j.`_access$strings`. If the menu JSON fails to parse or map, the
     * result is an empty list, not an exception.
     */
    fun toModel() = WorkbenchApp(
        appId = appId, name = name, icon = icon, description = description, category = category,
        homepageUrl = homepageUrl, scopes = j.`_access$strings`(scopes), domainWhitelist = j.`_access$strings`(domainWhitelist),
        badge = badge, isFavorite = isFavorite == 1, favoriteSort = favoriteSort, sort = sort,
        botUserId = botUserId, menu = runCatching { j.menuOf(JSONArray(menu)) }.getOrDefault(emptyList()),
        pcHomepageUrl = pcHomepageUrl
    )
}
