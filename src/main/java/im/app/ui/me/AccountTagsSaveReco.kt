/*
 * A suspending extension that passes the enabled flag to saveReco unchanged.
 */
package im.app.ui.me

internal suspend fun AccountTagsViewModel.saveRecoState(enabled: Boolean) {
    this.saveReco(enabled)
}
