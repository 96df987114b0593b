/*
 * Holds one conversation's details and turns part of them into JSON. peerId and fileHelper are
 * left out of toJson, and memberCount is written under the key member_count.
 */
package im.app.ui.container

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class ConversationInfo(
    val cid: Long,
    val type: Int,
    val name: String,
    val avatar: String,
    val memberCount: Int,
    val peerId: Long,
    val fileHelper: Boolean,
) {

    fun toJson(): JsonObject {
        return buildJsonObject {
            put("cid", cid)
            put("type", type)
            put("name", name)
            put("avatar", avatar)
            put("member_count", memberCount)
        }
    }
}
