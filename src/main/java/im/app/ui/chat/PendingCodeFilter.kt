/*
 * Accepts every value except Pending, null included.
 */
package im.app.ui.chat

/** Waits for the decode to publish its result: first non-Pending entry wins. */
class PendingCodeFilter {
    suspend fun accept(code: CodeScan?): Boolean {
        return code != CodeScan.Pending
    }
}
