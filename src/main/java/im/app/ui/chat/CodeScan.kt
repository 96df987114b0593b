package im.app.ui.chat

/**
 * 扫码结果三态：识别到的文本 / 等待中 / 无结果。
 */
sealed interface CodeScan { data class Found(val text: String) : CodeScan; data object Pending : CodeScan; data object None : CodeScan }
