/*
 * Points to a chat record by local or favorite id, optionally through nested records, and renders
 * that path as a dot-joined query suffix.
 */
package im.app.ui.chat

data class ChatRecordRef(
    val localId: Long = 0,
    val favoriteId: Long = 0,
    /** Path through nested records; empty for the ref itself. */
    val path: List<Int> = emptyList(),
) {
    /** The `&path=…` query suffix, or empty when [path] is empty. */
    fun pathParam(): String =
        if (path.isEmpty()) ""
        else "&path=${path.joinToString(".")}"
}
