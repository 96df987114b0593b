/*
 * Serializable record whose fields all default to zero or empty when absent from decoded input.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CertRecognizedDto(
    val kind: Int = 0,
    val name: String = "",
    val creditCode: String = "",
    val legalPerson: String = "",
    val idNo: String = "",
)
