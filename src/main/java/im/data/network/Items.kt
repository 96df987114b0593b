/*
 * Wraps a serializable list under an items key, defaulting to empty when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class Items<T>(
    val items: List<T> = emptyList()
)
