package im.core.presentation

/** 文件选择：最多 [max] 个，已选的 [keys]。 */
data class FilePickSelection(val max: Int, val keys: List<String> = emptyList())
