/*
 * Pending QR login details; every field defaults to blank or zero when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginPending(
    val code: String = "",
    val deviceType: String = "",
    val deviceModel: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val expiresIn: Int = 0,
)
