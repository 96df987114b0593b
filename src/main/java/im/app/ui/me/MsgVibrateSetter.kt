/*
 * Forwards a message-vibration toggle to the account's notification settings through a suspending
 * invoke operator.
 */
package im.app.ui.me

import im.app.AccountSession

/** Setter for message vibration; passes through to notifySettings.setMsgVibrate. */
class MsgVibrateSetter(
  /** Account session whose notification settings are updated. */
  private val account: AccountSession,
) {
  /** Updates the message vibration setting. */
  suspend operator fun invoke(enabled: Boolean) {
    // Holds nothing of its own, so the setting's value lives only in notifySettings.
    this.account.notifySettings.setMsgVibrate(enabled)
  }
}
