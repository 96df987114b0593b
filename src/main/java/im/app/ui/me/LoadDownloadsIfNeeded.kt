/*
 * Starts a downloads load only while the state value is still null.
 */
package im.app.ui.me

import im.app.AccountSession

fun loadDownloadsIfNeeded(account: AccountSession) {
  val s = account.downloads
  if (s.items.value == null) s.load()
}
