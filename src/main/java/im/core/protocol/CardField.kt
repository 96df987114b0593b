/*
 * Holds one labelled value on a card, optionally with an action.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CardField(
    val label: String = "",
    val value: String = "",
    val action: CardAction? = null,
)
