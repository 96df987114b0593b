/*
 * Carries a response as three lists, items, denied and expired, each empty when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Elements are contextual Any, so their runtime types need serializers registered in the module.
 */
@Serializable
data class SignFilesResp(
    val items: List<SignedFile> = emptyList(),
    val denied: List<String> = emptyList(),
    val expired: List<String> = emptyList(),
)
