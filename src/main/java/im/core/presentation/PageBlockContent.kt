/*
 * Closed set of content shapes a page block can carry, so a when over banner, image, grid, menu or
 * card is exhaustive.
 */
package im.core.presentation

import im.core.protocol.CardContent

sealed interface PageBlockContent {
    data class Banner(val text: String, val level: PageBannerLevel, val action: PageAction?) : PageBlockContent
    data class Image(val url: String, val ratio: Float, val action: PageAction?) : PageBlockContent
    data class Grid(val title: String, val columns: Int, val items: List<GridItem>) : PageBlockContent
    /**
     * Menu items are an ArrayList, so filtering code must rebuild an ArrayList, not a plain List,
     * to copy a menu.
     */
    data class Menu(val items: ArrayList<MenuItem>) : PageBlockContent
    data class Card(
        val card: CardContent,
        val buttons: List<CardButton>,
        val fieldTaps: List<CardButton?>,
    ) : PageBlockContent
    data class GridItem(
        val iconUrl: String,
        val text: String,
        val action: PageAction,
    )
    data class MenuItem(
        val iconUrl: String,
        val title: String,
        val value: String,
        val action: PageAction,
    )
}
