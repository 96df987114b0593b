/*
 * Serializable pair of a ServerGroup and ServerConversation, both required when decoding.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class CreatedGroup(val group: ServerGroup, val conversation: ServerConversation)
