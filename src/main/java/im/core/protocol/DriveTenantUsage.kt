/*
 * Serializable tenant storage quota and usage, both defaulting to zero when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveTenantUsage(
    val quota: Long = 0,
    val used: Long = 0,
)
