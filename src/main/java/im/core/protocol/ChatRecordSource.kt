/*
 * Models the mutually exclusive origins of a chat record as a sealed interface, and each variant
 * renders its own wire JSON through toWire. Every variant wraps its fields in a single-key object
 * whose key names the kind. A receiver therefore tells them apart by that key, and tells the two
 * copy forms apart by their inner field names.
 */
package im.core.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/// 聊天记录的 source 字段（三选一互斥变体）。
public sealed interface ChatRecordSource {
    /// 合并转发：指定会话中的多条消息。
    public class Merge(
        public val cid: Long,
        public val seqs: ArrayList<Long>,
    ) : ChatRecordSource {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Merge) return false
            if (cid != other.cid) return false
            // seqs compares element by element in order, so [3, 7] and [7, 3] make different
            // sources.
            if (seqs != other.seqs) return false
            return true
        }

        override fun hashCode(): Int {
            var result = cid.hashCode()
            result = 31 * result + seqs.hashCode()
            return result
        }

        override fun toString(): String {
            return "Merge(cid=$cid, seqs=$seqs)"
        }

        /**
         * Writes seqs in list order, so cid 5 with seqs [3, 7] becomes
         * {"merge":{"cid":5,"seqs":[3,7]}}.
         */
        override fun toWire(): JsonObject = buildJsonObject {
            put("merge", buildJsonObject {
                put("cid", cid)
                put("seqs", buildJsonArray { for (seq in seqs) add(JsonPrimitive(seq)) })
            })
        }
    }

    /// 复制单条消息。
    public class CopyMessage(
        public val cid: Long,
        public val msgSeq: Long,
    ) : ChatRecordSource {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CopyMessage) return false
            if (cid != other.cid) return false
            if (msgSeq != other.msgSeq) return false
            return true
        }

        override fun hashCode(): Int {
            var result = cid.hashCode()
            result = 31 * result + msgSeq.hashCode()
            return result
        }

        override fun toString(): String {
            return "CopyMessage(cid=$cid, msgSeq=$msgSeq)"
        }

        override fun toWire(): JsonObject = buildJsonObject {
            // This form shares the "copy" key with CopyFavorite; its inner cid and msg_seq fields
            // mark it as the message form.
            put("copy", buildJsonObject {
                put("cid", cid)
                put("msg_seq", msgSeq)
            })
        }
    }

    /// 复制收藏项。
    public class CopyFavorite(
        public val favoriteId: Long,
    ) : ChatRecordSource {
        override fun equals(other: Any?): Boolean = this === other || other is CopyFavorite &&
                favoriteId == other.favoriteId

        override fun hashCode(): Int {
            return favoriteId.hashCode()
        }

        override fun toString(): String {
            return "CopyFavorite(favoriteId=$favoriteId)"
        }

        override fun toWire(): JsonObject = buildJsonObject {
            // Inside "copy" only favorite_id is written, which separates this form from
            // CopyMessage, which writes cid and msg_seq.
            put("copy", buildJsonObject {
                put("favorite_id", favoriteId)
            })
        }
    }

    public fun toWire(): JsonObject
}
