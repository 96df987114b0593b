/*
 * Serializable assistant memory settings whose two flags are true unless the decoded data sets
 * them.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSettings(
    val memoryOn: Boolean = true,
    val autoMemory: Boolean = true,
)
