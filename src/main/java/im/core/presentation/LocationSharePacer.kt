package im.core.presentation

/** 位置共享的本机定位结果。 */
object LocationSharePacer {
    /** 一次定位：坐标、精度（米）与朝向（度）。 */
    data class Fix(val latitude: Double, val longitude: Double, val accuracy: Double, val heading: Double)
}
