/*
 * Describes one menu entry; subItems nests further entries of the same shape.
 */
package im.core.model

data class AppMenuItem(
    val text: String,
    val type: String,
    val path: String,
    val subItems: List<AppMenuItem>,
    val url: String,
)
