/*
 * Place record with name, address and coordinates, which count as present unless both are exactly
 * 0.0, as the name-only constructor sets them.
 */
package im.core.model

/**
 * 地点信息
 */
data class CalendarLocation(
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
) {

    val hasCoordinates: Boolean
        get() = lat != 0.0 || lng != 0.0

    // 仅有名称、没有地址和坐标的地点
    constructor(title: String) : this(title, "", 0.0, 0.0)
}
