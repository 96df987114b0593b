/*
 * Serializable payload for a card.update message. It names the target message by sequence number,
 * carries the replacement card as a JSON object (empty by default), and may carry a signature for
 * the target. Equality and hashing cover all three fields.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// card.update 内容。
@Serializable
public class CardUpdateContent(
    public val targetSeq: Long,
    public val card: JsonObject = JsonObject(emptyMap()),
    public val targetSig: String? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardUpdateContent) return false
        if (targetSeq != other.targetSeq) return false
        if (card != other.card) return false
        if (targetSig != other.targetSig) return false
        return true
    }

    override fun hashCode(): Int {
        var result = targetSeq.hashCode()
        result = 31 * result + card.hashCode()
        // A null targetSig contributes 0 to the hash.
        result = 31 * result + (targetSig?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CardUpdateContent(targetSeq=$targetSeq, card=$card, targetSig=$targetSig)"
    }

    /**
     * The companion's parse passes message content to decodeJson with this class's generated
     * serializer.
     */
    public companion object {
        /// 从消息 content 解析。
        public fun parse(content: JsonElement): CardUpdateContent = decodeJson(serializer(), content)
    }
}
