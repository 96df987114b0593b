/*
 * Holds one message's reactions as a JSON array string keyed by cid and msgSeq, and parses that
 * string into a MessageReactions model, with one ReactionCount per array element.
 */
package im.data.room

import im.core.model.MessageReactions
import im.core.model.ReactionCount
import org.json.JSONArray
import org.json.JSONObject

data class ReactionEntity(val cid: Long, val msgSeq: Long, val updatedAt: Long, val reactions: String) {
    // Unparseable reaction JSON yields an empty reaction list
    fun toModel() = MessageReactions(cid, msgSeq, runCatching {
        // An element that lacks "emoji" throws, and that empties the whole list rather than just
        // skipping the bad entry.
        val arr = JSONArray(reactions)
        (0 until arr.length()).map {
            val jo: JSONObject = arr.getJSONObject(it)
            // When user_ids is missing the id list is empty; count defaults to 0 and mine to
            // false.
            val uid = jo.optJSONArray("user_ids")
            ReactionCount(jo.optInt("count"), jo.getString("emoji"),
                if (uid == null) emptyList() else (0 until uid.length()).map { i -> uid.getLong(i) },
                jo.optBoolean("mine"))
        }
    }.getOrDefault(emptyList()), updatedAt)

    // Hash and string form take reactions before updatedAt
    override fun hashCode(): Int =
        ((cid.hashCode() * 31 + msgSeq.hashCode()) * 31 + reactions.hashCode()) * 31 + updatedAt.hashCode()

    override fun toString(): String =
        "ReactionEntity(cid=$cid, msgSeq=$msgSeq, reactions=$reactions, updatedAt=$updatedAt)"
}
