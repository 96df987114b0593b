/*
 * Wraps an optional pending QR login; item is null when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginPendingResp(val item: QrLoginPending? = null)
