/*
 * Serializable holder whose share decodes as null when the field is absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class ConversationLocationShare(val share: LocationShare? = null)
