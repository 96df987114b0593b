/*
 * Holds a revoke message's payload and builds it from a JSON element by passing it, with the
 * generated serializer, to decodeJson.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** REVOKE 消息 content：targetSeq 为被撤回消息的 msgSeq。 */
@Serializable
data class RevokeContent(
    val targetSeq: Long,
    val operatorId: Long = 0L,
) {
    companion object {
        /**
         * An absent operatorId takes its 0L default.
         */
        fun parse(content: JsonElement): RevokeContent = decodeJson(serializer(), content)
    }
}
