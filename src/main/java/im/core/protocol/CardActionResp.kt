/*
 * Holds a card action's reply: toast text and whether anything was updated.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Defaults let a reply without these fields still decode, as empty and false.
 */
@Serializable
data class CardActionResp(
    val toast: String = "",
    val updated: Boolean = false,
)
