/*
 * Forwards the nullable intent to refreshLock, returning whatever it returns.
 */
package im.app.verify

import android.content.Intent


internal suspend fun AndroidVerifyDevice.refreshVerify(intent: Intent?) = refreshLock(intent)
