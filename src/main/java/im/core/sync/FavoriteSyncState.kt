/*
 * Favorite sync status: RUNNING during a pull, IDLE after success, FAILED after an error.
 */
package im.core.sync

enum class FavoriteSyncState {
    IDLE,
    RUNNING,
    FAILED,
}
