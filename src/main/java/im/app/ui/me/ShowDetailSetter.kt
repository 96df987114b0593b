/*
 * Wraps the show-detail toggle of the account's notification settings in a callable object that
 * coroutine callers invoke like a function.
 */
package im.app.ui.me

import im.app.AccountSession

/** Setter for showing or hiding notification details; passes through to notifySettings.setShowDetail. */
class ShowDetailSetter(
  /** Account session whose notification settings are updated. */
  private val account: AccountSession,
) {
  /** Sets whether notification details should be shown. */
  suspend operator fun invoke(enabled: Boolean) {
    // Suspends until setShowDetail returns, and keeps no state besides the account.
    this.account.notifySettings.setShowDetail(enabled)
  }
}
