/*
 * Versioned block payload with hide and allow sets; EMPTY gives blank defaults.
 */
package im.core.presentation

data class PageBlockData(
    val version: String,
    val items: List<Any>,
    val hide: Set<Any?>,
    val allow: Set<String>,
) {
    companion object {
        val EMPTY = PageBlockData("", emptyList(), emptySet(), emptySet())
    }
}
