/*
 * Serializable per-message favorite-add result keyed by cid and msgSeq, with a code and optional
 * ServerFavorite.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteAddItem(
    val cid: Long = 0,
    val msgSeq: Long = 0,
    val code: Int = 0,
    val favorite: ServerFavorite? = null,
) {
    /**
     * Fills code with 12001 and leaves favorite null.
     */
    constructor(cid: Long, msgSeq: Long) : this(cid, msgSeq, 12001, null)
}
