/*
 * Serializable holder of one Long value, at, which defaults to zero when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeactivateResp(
    val at: Long = 0L,
)
