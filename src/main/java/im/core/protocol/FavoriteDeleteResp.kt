/*
 * Serializable reply carrying only a version, which decodes as 0 when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDeleteResp(
    val version: Long = 0,
)
