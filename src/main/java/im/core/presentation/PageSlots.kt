/*
 * Maps page slots to block types; both workbench slots accept the same five types.
 */
package im.core.presentation

/** 页面块能放的位置，以及每个位置接受的块类型。 */
object PageSlots {
    private val TYPES = setOf("banner", "card", "grid", "menu", "image")

    val ALLOWED: Map<String, Set<String>> = mapOf(
        "workbench.top" to TYPES,
        "workbench.bottom" to TYPES,
    )
}
