/*
 * Pairs the live-location bar's text with its tap action.
 */
package im.core.presentation

/**
 * 会话页的实时位置共享条：显示 [text]，点按时按 [tap] 处理。
 */
data class LocationShareBar(val text: String, val tap: Tap) {

    enum class Tap { OPEN_MAP, ASK_TAKE_OVER, ASK_JOIN }
}
