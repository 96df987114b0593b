/*
 * Serializable protocol frame holding one integer keep count, which decodes as zero when the field
 * is absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantDiscard(val keep: Int = 0)
