package im.core.presentation

/** 相册选择：最多 [max] 项，已选 [ids]（按点选顺序），[mixed] 表示可混选视频。 */
data class PickSelection(val max: Int, val ids: List<Long> = emptyList(), val mixed: Boolean = false) {
    val count: Int get() = ids.size
}
