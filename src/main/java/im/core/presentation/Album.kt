/*
 * Describes an album by id, name, item count and cover id.
 */
package im.core.presentation

data class Album(
    val id: Long,
    val name: String,
    val count: Int,
    val coverId: Long
)
