/*
 * A pair of float coordinates in a plane.
 */
package im.core.presentation

/** 平面上的二维量（像素坐标、位移或尺寸）。 */
data class Vec(val x: Float, val y: Float) {
    companion object {
        /**
         * A shared zero value, so callers need not build a new one each time.
         */
        val ZERO = Vec(0f, 0f)
    }
}
