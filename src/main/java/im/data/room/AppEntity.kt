/*
 * Stores one workbench app as a Room row and rebuilds the WorkbenchApp model, turning text columns
 * back into structured fields as it maps.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import im.core.model.AppMenuItem
import im.core.model.WorkbenchApp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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
     * domainWhitelist go through strings. If the menu JSON fails to parse or map, the
     * result is an empty list, not an exception.
     */
    fun toModel() = WorkbenchApp(
        appId = appId, name = name, icon = icon, description = description, category = category,
        homepageUrl = homepageUrl, scopes = strings(scopes), domainWhitelist = strings(domainWhitelist),
        badge = badge, isFavorite = isFavorite == 1, favoriteSort = favoriteSort, sort = sort,
        botUserId = botUserId, menu = runCatching { menuOf(JSONArray(menu)) }.getOrDefault(emptyList()),
        pcHomepageUrl = pcHomepageUrl
    )

    companion object {
        @JvmStatic
        fun strings(json: String): List<String> =
            runCatching {
                // Malformed JSON, or any other exception while reading, yields an empty list
                // instead of an error; the caller cannot tell "[]" from bad input.
                val array = JSONArray(json)
                List(array.length()) { array.getString(it) }
            }.getOrDefault(emptyList())

        @JvmStatic
        fun menuJson(items: List<AppMenuItem>): JSONArray {
            // Recurses into subItems, so every item, even a leaf, carries a sub_items array, empty
            // for leaves; menuOf reads this shape back.
            val array = JSONArray()
            for (item in items) {
                array.put(
                    JSONObject()
                        .put("text", item.text)
                        .put("type", item.type)
                        .put("path", item.path)
                        .put("url", item.url)
                        .put("sub_items", menuJson(item.subItems)),
                )
            }
            return array
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun menuOf(json: JSONArray): ArrayList<AppMenuItem> {
            // Missing string fields become empty strings through optString, and a missing or
            // non-array sub_items gives an empty list; an element that is not an object throws
            // JSONException.
            val result = ArrayList<AppMenuItem>(json.length())
            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                val text = item.optString("text")
                val type = item.optString("type")
                val path = item.optString("path")
                val url = item.optString("url")
                val subSource = item.optJSONArray("sub_items")
                val subItems = if (subSource != null) menuOf(subSource) else emptyList()
                // The constructor takes subItems before url, unlike the JSON key order, so keep
                // this argument order if AppMenuItem changes.
                result.add(AppMenuItem(text, type, path, subItems, url))
            }
            return result
        }
    }
}
