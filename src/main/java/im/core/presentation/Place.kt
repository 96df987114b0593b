package im.core.presentation

/** 地图上的一个地点：坐标、名称与地址。 */
data class Place(val latitude: Double, val longitude: Double, val name: String, val address: String)
