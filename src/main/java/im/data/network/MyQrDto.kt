package im.data.network

import kotlinx.serialization.Serializable

/** QR payload: the bare [code], full [qrText] and [expiresAt]. */
@Serializable
data class MyQrDto(
    val code: String = "",
    val qrText: String = "",
    val expiresAt: Long = 0,
)
