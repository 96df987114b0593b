package im.core.presentation

import java.time.format.DateTimeFormatter
import java.util.Locale

/** 拍照水印上的时间与地点。 */
object PhotoWatermark {
    val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 地点：有地址字段时拼省市区街道门牌（相邻重复的省略），否则用详细地址，再不然用坐标。 */
    fun placeText(
        province: String?, city: String?, district: String?, street: String?, streetNum: String?,
        address: String?, latitude: Double, longitude: Double,
    ): String {
        // Each part is trimmed, and null or blank parts are dropped.
        val parts = listOf(province, city, district, street, streetNum).mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
        // Only a part equal to the one before it is dropped, so city "北京市" after province "北京市"
        // appears once.
        val joined = parts.filterIndexed { i, p -> i == 0 || p != parts[i - 1] }.joinToString("")
        if (joined.isNotEmpty()) return joined
        address?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Locale.ROOT keeps the decimal point a dot, with five decimals, e.g. "39.90420,
        // 116.40740".
        return String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)
    }
}
