/*
 * Holds Code, one recognised result whose center is a Vec.
 */
package im.core.presentation

object ScanGeometry {

    /**
     * 识别结果：码文本、格式与码的中心点。
     */
    data class Code(val text: String, val format: String, val center: Vec)
}
