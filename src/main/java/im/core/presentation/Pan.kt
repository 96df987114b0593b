package im.core.presentation

/** 裁剪框里图片相对中心的平移（像素）。 */
data class Pan(val x: Float, val y: Float)
