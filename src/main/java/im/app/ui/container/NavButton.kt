/*
 * Pairs a navigation button's label text with its icon string, as a value.
 */
package im.app.ui.container

data class NavButton(
    val text: String,
    val icon: String,
)
