/*
 * Serializable record of a tenant's assistant credit totals, daily entries and top users.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input decode as zero or empty.
 */
@Serializable
data class AssistantTenantUsage(
    val available: Double = 0.0,
    val granted: Double = 0.0,
    val grantLeft: Double = 0.0,
    val boughtLeft: Double = 0.0,
    val monthUsed: Double = 0.0,
    val days: List<AssistantUsageDay> = emptyList(),
    val topUsers: List<AssistantTopUser> = emptyList(),
)
