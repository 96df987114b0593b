package im.core.protocol

import kotlinx.serialization.Serializable

// Usage snapshot; every field is optional and falls back to its default.
@Serializable
data class AssistantUsage(
    val today: Double = 0.0,
    val month: Double = 0.0,
    val dailyLimit: Double = 0.0,
    val turnsToday: Int = 0,
    val turnsMonth: Int = 0,
    val days: List<AssistantUsageDay> = emptyList(),
    val owner: Boolean = false,
    val tenant: AssistantTenantUsage? = null,
)
