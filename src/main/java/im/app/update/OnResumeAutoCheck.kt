/*
 * Both steps run in order, and the check starts only after restorePending returns.
 */
package im.app.update

/**
 * On resume: restores a pending install, then runs the automatic update check.
 */
class OnResumeAutoCheck(private val updater: AppUpdater) {
    suspend fun run() {
        updater.restorePending()
        updater.autoCheck()
    }
}
