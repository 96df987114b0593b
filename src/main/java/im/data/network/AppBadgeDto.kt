package im.data.network

import kotlinx.serialization.Serializable

/** Badge count of an app. */
@Serializable
data class AppBadgeDto(val appId: Long, val count: Int)
