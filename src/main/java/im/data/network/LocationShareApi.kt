/*
 * Nests Fix, a data class holding coordinates, accuracy and heading.
 */
package im.data.network

class LocationShareApi {
    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Double,
        val heading: Double,
    )
}
