/*
 * Serializable assistant step record whose every field has a default, so partial payloads still
 * decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantStep(val id: String = "", val kind: String = "", val title: String = "", val state: String = "", val note: String = "", val memoryId: Long = 0L)
