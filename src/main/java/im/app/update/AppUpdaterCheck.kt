/*
 * Errors from runCheck still propagate, but only after the finally block resets both flags.
 */
package im.app.update

/** Runs an update check, then clears the manual-check flags whether it succeeded or failed. */
suspend fun AppUpdater.check() {
    try {
        runCheck()
    } finally {
        reportManual = false
        _manualChecking.value = false
    }
}
