/*
 * Pairs a session with tenant and profile fields, which take their defaults when absent during
 * decoding.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoredIdentity(
    val session: StoredSession,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val name: String = "",
    val avatar: String = "",
    val tenantNo: String = ""
)
