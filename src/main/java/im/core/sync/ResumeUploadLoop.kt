/*
 * Runs uploadLoop in the caller's coroutine and returns when it does.
 */
package im.core.sync

internal suspend inline fun SendQueue.resumeUploadLoop() {
    uploadLoop()
}
