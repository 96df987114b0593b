/*
 * Holds one workbench app's links, scopes, favorite ordering and menu.
 */
package im.core.model

data class WorkbenchApp(
    val appId: Long,
    val name: String,
    val icon: String,
    val description: String,
    val category: String,
    val homepageUrl: String,
    val scopes: List<String>,
    val domainWhitelist: List<String>,
    val badge: Int,
    val isFavorite: Boolean,
    val favoriteSort: Int,
    val sort: Int,
    val botUserId: Long,
    val menu: List<AppMenuItem>,
    val pcHomepageUrl: String,
) {
    /**
     * Builds an entry from only a name and icon, with zero, false or empty values elsewhere; menu
     * becomes an empty list, not null.
     */
    constructor(name: String, icon: String) : this(
        0L, name, icon, "", "", "", emptyList(), emptyList(), 0, false, 0, 0, 0L, emptyList(), ""
    )
}
