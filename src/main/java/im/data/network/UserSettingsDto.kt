package im.data.network

import kotlinx.serialization.Serializable

/** Privacy and notification settings; every flag defaults to true. */
@Serializable
data class UserSettingsDto(
    val pushShowDetail: Boolean = true, val callInviteNotify: Boolean = true,
    val msgVibrate: Boolean = true, val findByPhone: Boolean = true, val findByImId: Boolean = true,
)
