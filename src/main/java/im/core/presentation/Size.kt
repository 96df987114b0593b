package im.core.presentation

/** 以像素计的宽高。 */
data class Size(val width: Int, val height: Int)
