/*
 * Sealed outcome of a scan session: a decoded code with an optional type, a cancel, or denied
 * permission.
 */
package im.app.ui.container

/**
 * 扫码会话的结果。
 */
sealed interface ScanResult {
    data class Code(val text: String, val type: String?) : ScanResult
    data object Cancelled : ScanResult
    data object PermissionDenied : ScanResult
}
