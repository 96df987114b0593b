/*
 * Forwards the call-invite notification toggle to the account's notification settings, exposed as
 * a suspending callable object.
 */
package im.app.ui.me

import im.app.AccountSession

/** Setter for call invite notifications; passes through to notifySettings.setCallInviteNotify. */
class CallInviteNotifySetter(
  /** Account session whose notification settings are updated. */
  private val account: AccountSession,
) {
  /** Updates whether call invitations should trigger a notification. */
  suspend operator fun invoke(enabled: Boolean) {
    // Suspends until setCallInviteNotify finishes, so the caller resumes only after the update
    // call returns.
    this.account.notifySettings.setCallInviteNotify(enabled)
  }
}
