package im.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An action attached to a card, such as a button or menu entry.
 */
@Serializable
data class CardAction(
    val key: String = "",
    val text: String = "",
    val type: String = "",
    val appId: Long = 0,
    val path: String = "",
    val url: String = "",
    /** Per-user visibility list; null when absent. */
    val visibleTo: List<String>? = null,
    /** Optional native rendering block, serialized as `native`. */
    @SerialName("native")
    val native: CardNative? = null,
)
